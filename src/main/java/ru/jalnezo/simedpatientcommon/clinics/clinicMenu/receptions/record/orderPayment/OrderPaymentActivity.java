/*
 * Shows a payment page in a WebView and finishes itself after the page's client reports completion
 * through close(). onCreate reads the intent extras, builds a PaymentWebViewClient backed by the
 * app's trust store, registers this activity as its closing handler and loads the URL passed under
 * ORDER_PAYMENT_URL. close() sends the remaining extras in an ORDER_PAYMENT_COMPLETE broadcast,
 * then arms a three-second timer whose task finishes the activity on the UI thread. onDestroy
 * cancels that timer.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.TrustManagersFactory;

/**
 * Активити для выполнения оплаты Заказа
 */
public class OrderPaymentActivity extends AppCompatActivity implements PaymentWebViewClient.IWebViewClosingHandler {
    //region Поля
    public static final String ORDER_PAYMENT_COMPLETE = "ru.jalnezo.order_payment_complete";

    /**
     * Created fresh by each startClosingTimer call; the previous one is cancelled, and the last at destroy.
     */
    private Timer mTimer;

    /**
     * Extras of the launching intent, kept so close() can send them back in the completion
     * broadcast; null if the intent carried none.
     */
    private Bundle params;

    public static final String ORDER_PAYMENT_URL = "payment_url";
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_webview);
        Intent intent = getIntent();
        params = intent.getExtras();

        // Without a URL extra nothing is loaded and the WebView stays blank.
        if(intent.hasExtra(ORDER_PAYMENT_URL)){
            TrustManagersFactory trustManagersFactory = new TrustManagersFactory();

            PaymentWebViewClient client = new PaymentWebViewClient(trustManagersFactory.initTrustStore(getApplicationContext()));
            client.setClosingListener(this);

            String url = intent.getStringExtra(ORDER_PAYMENT_URL);
            WebView myWebView = findViewById(R.id.wv_browser);
            myWebView.getSettings().setAllowContentAccess(true);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            myWebView.setWebViewClient(client);

            myWebView.loadUrl(url);
        }


    }

    /**
     * A second close() restarts the three-second delay instead of scheduling a second finish.
     */
    private void startClosingTimer(){
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();

        ClosingTimerTask closingTimerTask = new ClosingTimerTask();

        // The delay is 3000 ms, so the activity stays on screen for three seconds after the
        // broadcast.
        mTimer.schedule(closingTimerTask, 3000);
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void close() {
        Intent intent = new Intent();

        // The URL is removed so the broadcast carries only the caller's other extras.
        params.remove(ORDER_PAYMENT_URL);
        intent.putExtras(params);

        intent.setAction(ORDER_PAYMENT_COMPLETE);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);

        startClosingTimer();
    }


    class ClosingTimerTask extends TimerTask {
        @Override
        public void run() {
            // A TimerTask runs on the Timer's background thread, so finishing and the toast are
            // posted to the UI thread.
            OrderPaymentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OrderPaymentActivity.this.finish();
                    Toast.makeText(getApplicationContext(), "Оплата завершена", Toast.LENGTH_LONG).show();
                }
            });

        }
    }
}
