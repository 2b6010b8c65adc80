/*
 * Builds a plain screen of two text lines from the launching intent's extras. It then starts the
 * system request for the one permission named there and turns the answer into the activity result
 * for its caller.
 */
package com.talnelix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Explains why a permission is needed, asks for it, and finishes with the answer. The extras
 * "title", "description" and "permission" come from Camera2.
 */
public class PermissionsActivity extends Activity
{
    private static final int REQUEST_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));

        TextView description = new TextView(this);
        description.setText(getIntent().getStringExtra("description"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(description);
        setContentView(layout);

        // The answer below does not check the request code, and only the first result counts.
        ActivityCompat.requestPermissions(this, new String[] { getIntent().getStringExtra("permission") }, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array, which a cut-short request gives, counts as refused.
        // PERMISSION_GRANTED comes from the imported Android class, because a single-type import
        // wins over this package's own PackageManager.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
