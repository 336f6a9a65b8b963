// Stand-in for the dialog builder that the code calls under the short name od.b_2, with short member
// names: it hands each on to AppCompat's served AlertDialog.Builder.
package od;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class b_2 extends AlertDialog.Builder {
    public b_2(Context context) {
        super(context);
    }

    /** setTitle */
    public b_2 L(int titleId) {
        setTitle(titleId);
        return this;
    }

    /** setMessage */
    public b_2 C(int messageId) {
        setMessage(messageId);
        return this;
    }

    /** setPositiveButton */
    public b_2 o(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }

    /** setView */
    public b_2 N(int layoutResId) {
        setView(layoutResId);
        return this;
    }

    /** show */
    public AlertDialog t() {
        return show();
    }

    /** create */
    public AlertDialog a() {
        return create();
    }
}
