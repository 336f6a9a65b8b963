// Stand-in: the capture SDK's animation (lottie) names (another vendor's SDK, not served), with the members the project calls.
package co.hyperverge.hypersnapsdk.model;

import lombok.Getter;

@Getter
public class UIAnimation {
    private String documentInstructionLottie;
    private String documentInstructionFrontSideLottie;
    private String documentInstructionBackSideLottie;
    private String documentProcessingLottie;
    private String documentSuccessLottie;
    private String documentFailureLottie;
    private String faceInstructionLottie;
    private String faceProcessingLottie;
    private String faceSuccessLottie;
    private String faceFailureLottie;
    private String endStateProcessing;
    private String endStateSuccess;
    private String endStateFailure;
    private String qrInstruction;
    private String uploadFailure;
}
