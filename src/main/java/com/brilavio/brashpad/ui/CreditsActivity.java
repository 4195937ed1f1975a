/*
 * Shows the bundled credits, read as UTF-8 from a raw resource, in a TextView whose links respond
 * to taps.
 */
package com.brilavio.brashpad.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.brilavio.brashpad.R;

import java.io.IOException;
import java.io.InputStreamReader;

public class CreditsActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        // Load and show credits
        InputStreamReader r = null;
        int total;
        char[] buff = new char[1024];
        StringBuilder txt = new StringBuilder();
        try {
            r = new InputStreamReader(getResources().openRawResource(
                    R.raw.credits), "UTF-8");
            // read returns -1 at the end of the stream, which ends the loop; after an I/O error,
            // whatever text was read up to that point is still shown.
            while ((total = r.read(buff, 0, buff.length)) > 0)
                txt.append(buff, 0, total);
        } catch (IOException e) {
        } finally {
            if (r != null)
                try {
                    r.close();
                } catch (IOException e) {
                }
        }
        TextView mainText = (TextView) findViewById(R.id.main_text);
        // Without LinkMovementMethod, link spans in the text would not react to taps.
        mainText.setMovementMethod(LinkMovementMethod.getInstance());
        mainText.setText(txt);
    }
}
