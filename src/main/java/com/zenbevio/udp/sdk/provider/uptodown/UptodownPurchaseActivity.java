/*
 * Runs the purchase screen for a single order. It reads the order fields from the launching intent
 * and hands them, along with itself, to IapHelper.goPurchase. When a result comes back, it
 * forwards the result to IapHelper and closes.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenbevio.udp.uptodown.IapHelper;

public class UptodownPurchaseActivity extends Activity {

    private String developerPayload = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        String clientId = intent.getStringExtra("clientId");
        String cpOrderId = intent.getStringExtra("cpOrderId");
        developerPayload = intent.getStringExtra("developerPayload");
        String productId = intent.getStringExtra("productId");
        // The "flag" extra tells whether the product is already owned; false when absent.
        boolean isExistPurchases = intent.getBooleanExtra("flag", false);

        IapHelper.getInstance().goPurchase(clientId, cpOrderId, developerPayload,
                productId, this, isExistPurchases);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is handed to IapHelper before finish, so the helper can process it while this
        // activity still exists. The activity closes after any result.
        IapHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
        finish();
    }
}
