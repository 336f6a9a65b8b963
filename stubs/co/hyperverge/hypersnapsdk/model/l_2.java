// Stand-in: the capture SDK's UI config under the short name GarteDorSdkHelper imports (another
// vendor's SDK, not served): the same class as UIConfig.
package co.hyperverge.hypersnapsdk.model;

public class l_2 extends UIConfig {
}
