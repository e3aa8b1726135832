/*
 * Emulated purchase screen that AInAppPurchase.requestSandboxedPurchase starts for a result.
 * onCreate reads the sku, payload and type extras, shows them, and copies them into resIntent. The
 * buy, cancel and error buttons and the back key each add their own extras, set a result code and
 * finish. AInAppPurchase.onActivityResult reads the same extra keys back, so those constants and
 * that reader must stay in step.
 */
package com.nordanix.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SandboxedPurchaseActivity extends Activity {

	/**
	 * AInAppPurchase switches on this value next to the store's request code, so the two values
	 * must differ.
	 */
	public static final int REQUEST_CODE_PURCHASE = 2345;

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_CANCEL = 1;
	public static final int RESULT_ERROR = 2;

	public static final String SKU_EXTRA = "sku";
	public static final String DEVELOPER_PAYLOAD_EXTRA = "payload";
	public static final String TYPE_EXTRA = "type";

	public static final String MESSAGE_EXTRA = "message";
	public static final String TOKEN_EXTRA = "token";
	public static final String DATA_EXTRA = "data";
	public static final String SIGNATURE_EXTRA = "signature";

	private Intent resIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources res = getResources();
		final String packageName = getPackageName();

		// get extras needed for display
		final Intent intent = getIntent();
		final String sku = intent.getStringExtra(SKU_EXTRA);
		final String payload = intent.getStringExtra(DEVELOPER_PAYLOAD_EXTRA);
		final int type = intent.getIntExtra(TYPE_EXTRA, 0);

		// copy needed for return
		resIntent = new Intent();
		resIntent.putExtra(SKU_EXTRA, sku);
		resIntent.putExtra(TYPE_EXTRA, type);
		resIntent.putExtra(DEVELOPER_PAYLOAD_EXTRA, payload);

		// setup layout
		final int layoutId = res.getIdentifier("sandboxed_purchase", "layout", packageName);
		setContentView(layoutId);

		// set sku text
		int idSkuText = res.getIdentifier("sandbox_purchase_sku_text", "id", packageName);
		final TextView skuText = (TextView) findViewById(idSkuText);
		skuText.setText(String.format("SKU: %s", sku));

		// set payload text
		int idPayloadText = res.getIdentifier("sandbox_purchase_payload_text", "id", packageName);
		final TextView payloadText = (TextView) findViewById(idPayloadText);
		payloadText.setText(String.format("Payload: %s", payload));

		// listen to calls
		int idBuyButton = res.getIdentifier("sandbox_purchase_buy_button", "id", packageName);
		final Button buyButton = (Button) findViewById(idBuyButton);
		buyButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a fixed purchase JSON with the requested sku and payload inserted.
					// The token passed to success is empty, while the JSON carries its own
					// purchaseToken.
					String data = String.format(
							"{ \"orderId\": \"123456789.987654321\", \"packageName\": \"com.nordanix.test\", \"productId\": \"%s\", \"purchaseTime\": 1352756432000, \"purchaseState\": 0, \"developerPayload\": \"%s\", \"purchaseToken\": \"sandbox.12345-67890-ABCDE\" }"
							, sku, payload);
					success("", data, "signature");
				}
			});

		// buy_cancel
		int idCancelButton = res.getIdentifier("sandbox_purchase_cancel_button", "id", packageName);
		final Button cancelButton = (Button) findViewById(idCancelButton);
		cancelButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
				}
			});

		// buy_error
		int idErrorButton = res.getIdentifier("sandbox_purchase_error_button", "id", packageName);
		final Button errorButton = (Button) findViewById(idErrorButton);
		errorButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					error("");
				}
			});
	}

	@Override
	public void onBackPressed() {
		// Back acts like the cancel button, so the caller still receives the echoed extras with
		// RESULT_CANCEL.
		cancel();
	}

	private void success(String token, String data, String signature) {
		resIntent.putExtra(TOKEN_EXTRA, token);
		resIntent.putExtra(DATA_EXTRA, data);
		resIntent.putExtra(SIGNATURE_EXTRA, signature);

		setResultAndClose(RESULT_SUCCESS);
	}

	private void error(String message) {
		resIntent.putExtra(MESSAGE_EXTRA, message);

		setResultAndClose(RESULT_ERROR);
	}

	private void cancel() {
		setResultAndClose(RESULT_CANCEL);
	}

	private void setResultAndClose(int code) {
		setResult(code, resIntent);

		finish();
	}
}
