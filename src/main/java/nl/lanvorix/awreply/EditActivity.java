/*
 * Edits a single text value and hands it back to the caller as an activity result. onCreate fills
 * the text field from element 0 of the "Extra" string array in the bundle passed under the locale
 * EXTRA_BUNDLE key. Leaving by Back or by finishActivity packs the current text into a new
 * six-slot array inside a fresh bundle, adds a fixed blurb and finishes with RESULT_OK.
 */
package nl.lanvorix.awreply;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class EditActivity extends Activity {
    String[]	mExtra;
    EditText	mEditText;
    String		mText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle localeBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);

        setContentView(R.layout.activity_edit);

        mEditText =   findViewById(R.id.editTServerAddress);


        // Prefilling only when there is no saved state keeps a recreated activity from overwriting
        // the text the view restored itself.
        if (null == savedInstanceState && null != localeBundle) {
            mExtra =  localeBundle.getStringArray("Extra");
            mEditText.setText(mExtra[0]);
        }
        setTitle("OK Pebble");
    }

    @Override
    public void onBackPressed() {
        mText =  mEditText.getText().toString();

        // Only slot 0 is filled; slots 1 to 5 stay null.
        mExtra =		new String[6];
        mExtra[0] =		mText;

        final Bundle extraBundle = new Bundle();
        extraBundle.putStringArray("Extra", mExtra);

        final Intent i = new Intent();
        // The result matches finishActivity, except that the plain text goes under the "Text"
        // extra instead of "Server".
        i.putExtra("Text", mText);
        i.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, extraBundle);
        String blurb = "OK Pebble";
        i.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB, blurb);
        setResult(RESULT_OK, i);
        finish();
    }


    /**
     * Takes a View so it fits the layout click-handler signature; the view itself is never read.
     */
    public void finishActivity(View view) {

        mText =  mEditText.getText().toString();

        mExtra =		new String[6];
        mExtra[0] =		mText;


        final Bundle extraBundle = new Bundle();
        extraBundle.putStringArray("Extra", mExtra);

        final Intent i = new Intent();
        i.putExtra("Server", mText);
        i.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, extraBundle);
        String blurb = "OK Pebble";
        i.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB, blurb);
        setResult(RESULT_OK, i);
        finish();

    }
}
