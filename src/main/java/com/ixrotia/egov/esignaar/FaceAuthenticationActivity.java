/*
 * Runs a screen that collects a 12- or 16-digit number and an agreement to shown terms, then asks
 * an external face-capture app for a biometric response and posts it to serverUrl, passing the
 * server outcome back to the caller. onCreate builds a decrypting cipher first, because initViews,
 * submitAuthentication and returnResult all get intent extra names, request parameter names and
 * reply field names by decrypting resource strings with it. The capture reply is kept in
 * pidResponse by onActivityResult, and a later submit button press sends it. invalidAttempts
 * persists across submissions on one screen instance. Every exit goes through returnResult, which
 * sets result code 5000 and finishes.
 */
package com.ixrotia.egov.esignaar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.json.XML;

import uh.AppUtils;
import uh.BaseActivity;
import uh.InputValidator;
import uh.R;
import uh.RequestRetryPolicy;

public class FaceAuthenticationActivity extends BaseActivity implements View.OnClickListener {

    public int attempts = 0;
    public final int maxAttempts = 1;
    public Button btnSubmit, btnCapture;
    public String message = "";
    public TextView aadhaarLabel;
    public EditText aadhaarInput;
    public Button btnAuthenticate;
    public CheckBox termsCheckBox;

    /**
     * Read from the launching intent in initViews and sent unchanged as two of the request
     * parameters on every submission.
     */
    public String txnKey = "", txnValue = "";

    /**
     * "1" comes from the submit button and "2" from the capture button; onResponse returns the raw
     * server reply for "2" without checking its status.
     */
    public String actionCode = "";
    /**
     * Any casing of "PROD" selects env "P" in buildPidOptions; null or any other value gives "PP".
     */
    public String environment = "";

    /**
     * Defaults to a single space, so a submission made before any successful capture sends " " as
     * the capture response.
     */
    public String pidResponse = " ";
    public String errorMessage = "", errorInfo = "", errorCode = "";
    /**
     * invalidAttempts counts server replies whose status is "0" and is never reset while this
     * screen lives; maxBiometricAttempts is used only to compute the remaining count shown to the
     * user, while the cutoff in onResponse is the literal 3.
     */
    public int invalidAttempts = 0, maxBiometricAttempts = 3;
    public String uid = null;
    /**
     * Stays "NA" when the launching intent has no extras or lacks the decrypted key.
     */
    public String extraValue = "NA";
    /**
     * Set up once in onCreate; if any step there throws, cipher stays null or uninitialized, and
     * every later doFinal call fails inside its caller's catch block.
     */
    public String keyString = null;
    public Key secretKey = null;
    public Cipher cipher = null;
    /**
     * Created lazily on the first submission and stopped in onDestroy.
     */
    private RequestQueue queue;
    /**
     * Generated once per screen instance, so every capture request from this instance carries the
     * same value.
     */
    public String txnId = UUID.randomUUID().toString();
    public String language = "en";

    /**
     * Modal dialog that an outside touch can't dismiss; only its OK button closes it.
     */
    public final void showTerms(String msg) {
        AlertDialog testDialog = new AlertDialog.Builder(FaceAuthenticationActivity.this).create();
        testDialog.setTitle("Terms & Conditions");
        testDialog.setCanceledOnTouchOutside(false);
        testDialog.setMessage(msg);
        testDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        testDialog.show();
    }

    public void showMessage(String msg) {
        AlertDialog testDialog = new AlertDialog.Builder(FaceAuthenticationActivity.this).create();
        // Appending "" turns a null message into the text "null" instead of passing null to the
        // dialog.
        testDialog.setMessage(msg + "");
        testDialog.setCanceledOnTouchOutside(false);
        testDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        testDialog.show();
    }

    public final void requestCameraPermission() {
        // Request code 1; onRequestPermissionsResult doesn't check it.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, 1);
    }

    /**
     * Swallowing back means the caller receives a result only when returnResult reaches finish.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    /**
     * Decrypts the result extra name and finishes with code 5000. If decryption throws, the
     * exception is caught before finish runs, so the screen stays open with no result set.
     */
    public final void returnResult(String result) {
        try {
            Intent intent = new Intent();
            intent.putExtra(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_result_key)))), result);
            setResult(5000, intent);
            finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after the cipher is set up in onCreate, because every extra name it reads is
     * decrypted with it.
     */
    public final void initViews() {
        aadhaarInput = findViewById(R.id.aadhaar_input);
        aadhaarLabel = findViewById(R.id.aadhaar_label);
        btnSubmit = findViewById(R.id.btn_submit);
        btnCapture = findViewById(R.id.btn_capture);
        termsCheckBox = findViewById(R.id.terms_checkbox);
        btnAuthenticate = findViewById(R.id.btn_authenticate);
        btnSubmit = findViewById(R.id.btn_submit);
        btnCapture = findViewById(R.id.btn_capture);
        btnSubmit.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        // Submit stays disabled until onActivityResult sees a successful capture.
        btnSubmit.setEnabled(false);
        // All extras are read inside one try block: a failure at any step leaves that field and
        // every later one at its earlier value, such as txnKey and txnValue at "".
        try {
            uid = getIntent().getStringExtra(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_extra_uid)))));
            environment = getIntent().getStringExtra(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_extra_environment)))));

            //to check intent object has any value
            Bundle bundle = getIntent().getExtras();
            // A null bundle leaves extraValue at its "NA" default.
            if (bundle != null) {
                if (bundle.containsKey(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_extra_value))))))
                    extraValue = bundle.getString((new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_extra_value))))));
                else
                    extraValue = "NA";
            }
            //to get terms and conditions text and show
            message = getIntent().getStringExtra(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_extra_terms)))));
            txnKey = getIntent().getStringExtra(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_extra_txn_key)))));
            txnValue = getIntent().getStringExtra(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_extra_txn_value)))));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String msgTerms = "";
        // Strips the <b>, </b> and <br> tags, then splits on '^'. StringTokenizer treats each
        // character of "^^" as a delimiter and skips empty tokens, so "A^^B" gives "\nA\nB", and
        // so does "A^B".
        if (!isEmptyValue(message)) {
            message = message.replace("<b>", "");
            message = message.replace("<br>", "");
            message = message.replace("</b>", "");
            StringTokenizer st = new StringTokenizer(message.trim(), "^^");
            while (st.hasMoreTokens()) {
                msgTerms = msgTerms + "\n" + st.nextToken();
            }
        }
        // Runs even when the terms text is empty, which shows a dialog with only its title.
        showTerms(msgTerms);
        //Resize views according to screen size
        int size = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only large screens are resized. Heights and margins are in raw pixels, and each cast
        // needs the view's parent to be a LinearLayout, or a ClassCastException is thrown outside
        // any catch.
        if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {

            //Aadhaar input Edit Text
            aadhaarInput.getLayoutParams().height = 60;

            //Submit Button
            btnSubmit.getLayoutParams().height = 60;

            //Capture Button
            btnCapture.getLayoutParams().height = 60;

            //Checkbox
            termsCheckBox.getLayoutParams().height = 60;

            btnAuthenticate.getLayoutParams().height = 60;

            //Submit Button
            btnSubmit.getLayoutParams().height = 60;

            //Capture Button
            btnCapture.getLayoutParams().height = 60;

            //Checkbox
            termsCheckBox.getLayoutParams().height = 60;

            //Label Layout
            LinearLayout.LayoutParams aadhaarLabelLayout = (LinearLayout.LayoutParams) aadhaarLabel.getLayoutParams();
            aadhaarLabelLayout.setMargins(50, 25, 0, 0);
            aadhaarLabel.setLayoutParams(aadhaarLabelLayout);

            //Aadhaar input Edit Text Layout
            LinearLayout.LayoutParams aadhaarInputLayout = (LinearLayout.LayoutParams) aadhaarInput.getLayoutParams();
            aadhaarInputLayout.setMargins(25, 25, 50, 25);
            aadhaarInput.setLayoutParams(aadhaarInputLayout);

            //Label Gravity
            aadhaarLabel.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams btnAuthenticateLayout = (LinearLayout.LayoutParams) btnAuthenticate.getLayoutParams();
            btnAuthenticateLayout.setMargins(100, 25, 100, 0);
            btnAuthenticate.setLayoutParams(btnAuthenticateLayout);

            //Submit Button Layout
            LinearLayout.LayoutParams btnSubmitLayout = (LinearLayout.LayoutParams) btnSubmit.getLayoutParams();
            btnSubmitLayout.setMargins(50, 30, 25, 0);
            btnSubmit.setLayoutParams(btnSubmitLayout);

            //Capture Button Layout
            LinearLayout.LayoutParams btnCaptureLayout = (LinearLayout.LayoutParams) btnCapture.getLayoutParams();
            btnCaptureLayout.setMargins(0, 30, 50, 0);
            btnCapture.setLayoutParams(btnCaptureLayout);

            //Checkbox Layout
            LinearLayout.LayoutParams termConditionLayout = (LinearLayout.LayoutParams) termsCheckBox.getLayoutParams();
            termConditionLayout.setMargins(40, 0, 0, 0);
            termsCheckBox.setLayoutParams(termConditionLayout);
        }
    }

    public final boolean hasCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the PidOptions XML sent to the capture app. Environment "prod" gives env="P", and
     * txnId and language are inserted as they stand.
     */
    public final String buildPidOptions() {
        String env = "PP";
        if (environment != null && environment.equalsIgnoreCase("PROD"))
            env = "P";
        String pidOptionString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<PidOptions ver=\"1.0\" env=\"" + env + "\">\n" +
                "   <Opts fCount=\"\" fType=\"\" iCount=\"\" iType=\"\" pCount=\"\" pType=\"\" format=\"\" pidVer=\"2.0\" timeout=\"\" otp=\"\" wadh=\"sgydIC09zzy6f8Lb3xaAqzKquKe9lFcNR9uTvYxFp+A=\" posh=\"\"/>\n" +
                "   <CustOpts>\n" +
                "      <Param name=\"txnId\" value=\"" + txnId + "\"/>\n" +
                "      <Param name=\"purpose\" value=\"eSign\"/>\n" +
                "      <Param name=\"language\" value=\"" + language + "\"/>\n" +
                "   </CustOpts>\n" +
                "</PidOptions>";
        return pidOptionString;
    }

    public final void launchCapture() {
        // An implicit intent is used, so whichever installed app handles this action performs the
        // capture; the reply arrives in onActivityResult under request code 123.
        String action = "in.gov.uidai.rdservice.face.CAPTURE";
        Intent intent = new Intent(action);
        intent.putExtra("request", buildPidOptions());
        try {
            startActivityForResult(intent, 123);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app handles the capture action.
            showMessage("Face Capturing is not available.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture (any result code other than RESULT_OK) is ignored: no
        // message appears and pidResponse keeps its previous value.
        if (requestCode == 123
                && resultCode == Activity.RESULT_OK) {
            pidResponse = data.getStringExtra("response");
            try {
                if (pidResponse != null && !pidResponse.isEmpty()) {
                    // Success is judged by substring match on errCode="0" in the raw XML, not by
                    // parsing it.
                    if (pidResponse.contains("errCode=\"0\"")) {
                        showMessage("Face Captured Successfully. Please click Ok to continue.");
                        // The only place submit is enabled, so each round of submit needs a fresh
                        // successful capture after showInvalidAttempts disables it.
                        btnSubmit.setEnabled(true);
                    } else {
                        try {
                            String errCode, errInfo;
                            //Extracting message from response
                            JSONObject rootObject = XML.toJSONObject(pidResponse);
                            JSONObject resp1 = rootObject.getJSONObject("PidData");
                            resp1 = resp1.getJSONObject("Resp");
                            errCode = resp1.getString("errCode");
                            errInfo = resp1.getString("errInfo");
                            showMessage("Error Code -: " + errCode + "\n" + "Error Message -: " + errInfo);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            showMessage(getResources().getString(R.string.err_request_failed));
                        }
                    }
                } else {
                    showMessage("Face Capturing is not available.");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Both buttons require validateInputs to pass, and both post to the server; they differ
        // only in actionCode and the progress title.
        if (id == R.id.btn_submit) {
            if (validateInputs())
                submitAuthentication("1", getResources().getString(R.string.title_submit));
            else
                showToast(getResources().getString(R.string.msg_validation_failed));
        } else if (id == R.id.btn_capture) {
            if (validateInputs()) {
                submitAuthentication("2", getResources().getString(R.string.title_capture));
            } else
                showToast(getResources().getString(R.string.msg_validation_failed));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cipher must be ready before initViews runs. A non-numeric key_index resource throws
        // NumberFormatException outside the try block.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_authentication);
        keyIndex = Integer.parseInt(getResources().getString(R.string.key_index));
        try {
            keyString = getResources().getString(R.string.key_material);
            // Takes characters from keyIndex up to keyLength times keyIndex; for example, keyIndex
            // 2 and keyLength 16 give substring(2, 32), 30 characters. The same resource names the
            // algorithm for both the key and the cipher.
            keyString = keyString.substring(keyIndex, (keyLength * keyIndex));
            secretKey = new SecretKeySpec(keyString.getBytes(), getResources().getString(R.string.cipher_algorithm));
            cipher = Cipher.getInstance(getResources().getString(R.string.cipher_algorithm));
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        initViews();

        // A number already supplied elsewhere is filled in and locked, so the text watcher below
        // never sees user edits.
        if (BaseActivity.prefilled) {
            aadhaarInput.setText(BaseActivity.prefilledAadhaar);
            aadhaarInput.setEnabled(false);
        }

        // Lengths of exactly 12, or 16 and above, leave the checkbox untouched, so the user has to
        // tick it after reaching a valid length.
        aadhaarInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any length from 0 to 11 or 13 to 15 clears the agreement and disables
                // authenticate. Unchecking also fires the checkbox listener, which then shows the
                // empty- or invalid-input toast.
                if (s.toString().length() > 12 && s.toString().length() < 16 || s.toString().length() < 12) {
                    // If the box is already unchecked, setChecked(false) changes nothing and the
                    // checkbox listener isn't called.
                    termsCheckBox.setChecked(false);
                    btnAuthenticate.setEnabled(false);
                    termsCheckBox.setEnabled(true);
                }
            }
        });

        // The agreement counts only for input that InputValidator.isValidNumber accepts and whose
        // length is exactly 12 or 16.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (TextUtils.isEmpty(aadhaarInput.getText().toString())) {
                    // Unchecking here re-enters this listener once with isChecked false; it ends
                    // there because the input is still empty.
                    termsCheckBox.setChecked(false);
                    btnAuthenticate.setEnabled(false);
                    showToast(getResources().getString(R.string.msg_empty_input));
                } else if (InputValidator.isValidNumber(aadhaarInput.getText().toString()) && (aadhaarInput.getText().toString().length() == 12 || aadhaarInput.getText().toString().length() == 16)) {
                    if (isChecked) {
                        // Locking the checked box leaves the text watcher, on an invalid length,
                        // as the only way to re-enable and clear it.
                        termsCheckBox.setEnabled(false);
                        btnAuthenticate.setEnabled(true);
                    } else {
                        btnAuthenticate.setEnabled(false);
                        showToast("Please agree all the conditions.");
                    }
                } else {
                    // This unchecking also re-enters the listener with isChecked false, which
                    // takes this same branch again.
                    termsCheckBox.setChecked(false);
                    showToast(getResources().getString(R.string.msg_invalid_input));
                }
            }
        });

        btnAuthenticate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture runs only on API 23 and above; on older versions this tap does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (hasCameraPermission()) {
                        launchCapture();
                    } else {
                        requestCameraPermission();
                    }
                }
            }
        });

        // Authenticate starts disabled and is enabled only by the checkbox listener after valid
        // input is ticked.
        btnAuthenticate.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On denial, or an interrupted request with no results, the user is told and can tap
        // authenticate to be asked again. requestCode is not checked, since camera is the only
        // permission requested here.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            launchCapture();
        } else {
            showToast("Camera permission is needed to capture the face.");
        }
    }

    /**
     * Shows errorInfo from the latest server reply. Pressing OK disables submit, so the user has
     * to capture a face again before resubmitting. For example, a second failure shows
     * invalidAttempts 2 and attemptsRemaining 1.
     */
    public void showInvalidAttempts(final int invalidAttempts, int attemptsRemaining) {

        AlertDialog testDialog = new AlertDialog.Builder(FaceAuthenticationActivity.this).create();
        testDialog.setMessage(errorInfo);
        testDialog.setCanceledOnTouchOutside(false);
        testDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        btnSubmit.setEnabled(false);
                        dialog.dismiss();
                    }
                });
        testDialog.show();

        Toast.makeText(this, "Total invalid Biometric Attempts : " + invalidAttempts + " and Attempts Remaining : " + attemptsRemaining, Toast.LENGTH_SHORT).show();
    }

    public final void dismissProgress(ProgressDialog progress) {
        // Null-tolerant so every reply path can call it unconditionally.
        if (progress != null)
            progress.dismiss();
    }

    /**
     * Shows a non-cancelable spinner, posts the parameters to serverUrl, and always ends in either
     * returnResult or the invalid-attempt dialog, each of which dismisses the spinner first.
     */
    public void submitAuthentication(String actionCodeValue, String progressMessage) {

        final ProgressDialog progress = new ProgressDialog(FaceAuthenticationActivity.this);
        progress.setTitle(progressMessage);
        progress.setMessage(getResources().getString(R.string.progress_message));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        AppUtils.prepareConnection();
        // Stored in the field so onResponse, which runs later, can tell which button started this
        // request.
        actionCode = actionCodeValue;

        // Parameter names are decrypted one by one; if any decryption throws, the map keeps only
        // the entries added before it, and the request is still sent.
        final Map<String, String> params = new HashMap<>();
        try {
            params.put(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_param_txn_key)))), txnKey);
            params.put(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_param_txn_value)))), txnValue);
            params.put(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_param_aadhaar)))), aadhaarInput.getText().toString());
            params.put(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_param_action_code)))), actionCode);
            params.put(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_param_pid_response)))), pidResponse);
            // Both the name and the value of this last pair come from decrypted resources.
            params.put(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_param_fixed_key)))), new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_param_fixed_value)))));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Runs on the main thread when the reply arrives; any exception inside it returns the
        // request-failed message.
        Request<String> request = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A reply without the substring "xml" is treated as a failure, and the caller
                    // gets the request-failed message instead of the reply.
                    if (response != null && !response.isEmpty() && response.length() != 0 && response.contains("xml")) {
                        if (actionCode.equals("2")) {
                            returnResult(response);
                            showToast(getResources().getString(R.string.msg_request_complete));
                            dismissProgress(progress);
                        } else {
                            JSONObject rootObject = XML.toJSONObject(response);
                            String responseStatus = "";
                            // If any field is missing or can't be decrypted, responseStatus stays
                            // "", and the reply is then returned as a completed authentication.
                            try {
                                JSONObject responseBody = rootObject.getJSONObject(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_json_response_key)))));
                                responseStatus = responseBody.getString(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_json_status)))));
                                errorInfo = responseBody.getString(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_json_error_info)))));
                                errorCode = responseBody.getString(new String(cipher.doFinal(BaseActivity.toBytes(getResources().getString(R.string.enc_json_error_code)))));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Status "0" counts as a failed attempt. With the literal limit of 3,
                            // the third failure returns the reply at once, whatever its error
                            // code.
                            if (responseStatus.equalsIgnoreCase("0")) {
                                invalidAttempts++;
                                if (invalidAttempts >= 3) {
                                    dismissProgress(progress);
                                    returnResult(response);
                                    return;
                                }
                                int attemptsRemaining = maxBiometricAttempts - invalidAttempts;
                                // Only error codes "300" and "800" keep the screen open for
                                // another try. For example, a first "300" failure sets
                                // invalidAttempts to 1 and shows 2 remaining. Any other code
                                // returns the reply at once.
                                if (errorCode.equalsIgnoreCase("300") || errorCode.equalsIgnoreCase("800")) {
                                    dismissProgress(progress);
                                    showInvalidAttempts(invalidAttempts, attemptsRemaining);
                                    return;
                                } else {
                                    dismissProgress(progress);
                                    returnResult(response);
                                    showToast(errorInfo);
                                }
                            } else {
                                dismissProgress(progress);
                                returnResult(response);
                                showToast(getResources().getString(R.string.msg_auth_complete));
                            }
                        }
                    } else {
                        dismissProgress(progress);
                        returnResult(getResources().getString(R.string.err_request_failed));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    dismissProgress(progress);
                    returnResult(getResources().getString(R.string.err_request_failed));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dismissProgress(progress);
                // Maps the Volley error type to one of three resource messages, and returns that
                // message in place of a server reply.
                String message = "";
                if (error instanceof NoConnectionError)
                    message = getResources().getString(R.string.err_request_refused);
                else if (error instanceof TimeoutError)
                    message = getResources().getString(R.string.err_request_timeout);
                else
                    message = getResources().getString(R.string.err_request_failed);
                returnResult(message);
            }
        }) {
            // Volley sends these as form-encoded POST body fields. The map is built before the
            // request is queued and isn't changed afterwards.
            @Override
            public Map<String, String> getParams() {
                return params;
            }
        };
        // One request queue serves every submission of this screen, and stops with it.
        if (queue == null)
            queue = Volley.newRequestQueue(this);
        // Every submission passes the same values to RequestRetryPolicy.
        request.setRetryPolicy(new RequestRetryPolicy(300000, 1, 0.0F));
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers when the screen is destroyed; a second
        // submission reuses the queue instead of creating a new one.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

}
