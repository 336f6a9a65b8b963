// Stand-in: the capture SDK's parameters (another vendor's SDK, not served): its regions.
package co.hyperverge.hypersnapsdk.objects;

public final class HyperSnapParams {
    private HyperSnapParams() {
    }

    public enum Region {
        INDIA, ASIA_PACIFIC, UNITED_STATES
    }
}
