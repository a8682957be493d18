package com.galvador.syncdroid;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner screen; the manifest lets it follow the sensor's orientation.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
}
