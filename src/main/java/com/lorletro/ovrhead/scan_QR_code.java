package com.lorletro.ovrhead;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.zxing.Result;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a classroom invitation QR code. A link of the form .../classHash/<hash> stores the hash and
 * returns home, which then follows the classroom. Any other code keeps the scanner running.
 */
public class scan_QR_code extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, HomeParent.PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.v("QR SCANNED", rawResult.getText());
        List<String> path = Uri.parse(rawResult.getText()).getPathSegments();

        if (path.size() >= 2 && path.get(0).equals("classHash")) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("classHash", path.get(1));
            editor.commit();
            // Back to HomeParent, whose onRestart reloads and follows the stored classHash
            finish();
        } else {
            mScannerView.resumeCameraPreview(this);
        }
    }
}
