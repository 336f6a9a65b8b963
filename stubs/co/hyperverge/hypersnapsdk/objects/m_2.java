// Stand-in: the capture SDK's region under the short name the plug-in imports (another vendor's
// SDK, not served).
package co.hyperverge.hypersnapsdk.objects;

public enum m_2 {
    INDIA, ASIA_PACIFIC, UNITED_STATES
}
