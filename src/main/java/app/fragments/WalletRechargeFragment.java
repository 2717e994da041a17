/*
 * Lets the user enter a wallet recharge amount and sends it as an Insert_WalletRecharge request.
 * onCreateView wires the preset buttons, which only fill the amount field, and the submit layout.
 * Submit checks the amount against zero and the stored minimum, then shows a progress dialog and
 * starts RechargeTask. RechargeTask posts the request off the main thread, and
 * parseRechargeResponse copies PGURL, Status and StatusMessage from the reply into fields. Status
 * "1" opens PAyCCwalletActivity with the URL. Any other status shows the message and then returns
 * to NavigationDrawerActivity. The status, pgUrl and statusMessage fields carry the parsed reply
 * from parseRechargeResponse to onPostExecute.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.database.AppPreferences;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import com.galnofen.itshktravels.activity.InternetErrorActivity;
import com.galnofen.itshktravels.activity.NavigationDrawerActivity;
import com.galnofen.itshktravels.activity.PAyCCwalletActivity;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WalletRechargeFragment extends Fragment {

    private EditText amountField;
    private EditText remarksField;
    private LinearLayout submitLayout;
    private LinearLayout optionLayout;
    private Button amount200Button;
    private Button amount500Button;
    private Button amount1000Button;
    /**
     * Set only by parseRechargeResponse. A reply without a given tag leaves that field at its
     * previous value, or null on the first request.
     */
    private String status;
    private String pgUrl;
    private String statusMessage;
    /**
     * The split activity-code list. Only index 17 is read, and only in onCreateView.
     */
    private String[] fields;
    private AppPreferences sessionStore;
    private final SoapRequestBuilder rechargeRequestBuilder = new SoapRequestBuilder();
    private final XmlApiClient soapHelper = new XmlApiClient();
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflate the layout for this fragment
        final View view = layoutInflater.inflate(LayoutIds.fragment_wallet_recharge, viewGroup, false);
        this.amountField = (EditText) view.findViewById(ViewIds.recharge_amount);
        this.remarksField = (EditText) view.findViewById(ViewIds.recharge_remarks);
        this.submitLayout = (LinearLayout) view.findViewById(ViewIds.recharge_submit);
        this.optionLayout = (LinearLayout) view.findViewById(ViewIds.recharge_options);
        this.amount200Button = (Button) view.findViewById(ViewIds.amount_200);
        this.amount500Button = (Button) view.findViewById(ViewIds.amount_500);
        this.amount1000Button = (Button) view.findViewById(ViewIds.amount_1000);
        this.sessionStore = new AppPreferences(getActivity());
        // Activity codes are a comma-separated list. Entry 17 decides whether the preset amount
        // buttons show: "0" hides them and anything else shows them. A list with fewer than 18
        // entries throws here.
        this.fields = this.sessionStore.getActivityCodes().split(",");
        if (this.fields[17].equals("0")) {
            this.optionLayout.setVisibility(View.GONE);
        } else {
            this.optionLayout.setVisibility(View.VISIBLE);
        }
        // The checks run in order, and the first failure shows its toast and sends nothing. Only
        // an amount that passes all three reaches the request.
        this.submitLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The empty and number checks come first so parseDouble never sees text it cannot
                // read, such as a lone dot.
                if (TextUtils.isEmpty(WalletRechargeFragment.this.amountField.getText().toString().trim())
                        || !WalletRechargeFragment.this.amountField.getText().toString().trim().matches("\\d+\\.?\\d*|\\.\\d+")) {
                    // Reached for empty text or text the pattern rejects. For example "12", "12.",
                    // "12.5" and ".5" pass, while "-5", "1,000" and "1.2.3" get this message.
                    Toast.makeText(WalletRechargeFragment.this.getActivity(), "Enter Amount", Toast.LENGTH_LONG).show();
                } else if (Double.parseDouble(WalletRechargeFragment.this.amountField.getText().toString().trim()) <= 0.0d) {
                    // Zero still passes the pattern (for example "0" or "0.00"), so it is stopped
                    // here.
                    Toast.makeText(WalletRechargeFragment.this.getActivity(), "Enter recharge amount greater than \u20b9 0", Toast.LENGTH_LONG).show();
                } else if (Double.parseDouble(WalletRechargeFragment.this.amountField.getText().toString().trim()) < Double.parseDouble(WalletRechargeFragment.this.sessionStore.getMinimumRechargeAmount())) {
                    // The minimum is stored as text and parsed on every submit. With a minimum of
                    // "100", "50" shows this toast and "100" passes. Stored text that is not a
                    // number makes parseDouble throw.
                    Toast.makeText(WalletRechargeFragment.this.getActivity(), "Recharge minimum amount with \u20b9 " + WalletRechargeFragment.this.sessionStore.getMinimumRechargeAmount(), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        WalletRechargeFragment.this.progressDialog = new ProgressDialog(WalletRechargeFragment.this.getActivity());
                        WalletRechargeFragment.this.progressDialog.setIndeterminate(true);
                        WalletRechargeFragment.this.progressDialog.setMessage(WalletRechargeFragment.this.getString(StringIds.loading_message));
                        WalletRechargeFragment.this.progressDialog.setCancelable(false);
                        WalletRechargeFragment.this.progressDialog.show();
                    } catch (Exception e) {
                    }
                    // The amount is sent as the trimmed text, not the parsed double, so "0500"
                    // goes to the server as typed. The other values are the stored user id, email,
                    // phone and name, plus the trimmed remarks.
                    new RechargeTask("Insert_WalletRecharge").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Insert_WalletRecharge", WalletRechargeFragment.this.rechargeRequestBuilder.buildInsertWalletRecharge(WalletRechargeFragment.this.sessionStore.getUserId(), WalletRechargeFragment.this.sessionStore.getRegEmail(), WalletRechargeFragment.this.sessionStore.getRegPhone(), WalletRechargeFragment.this.sessionStore.getRegName(), WalletRechargeFragment.this.amountField.getText().toString().trim(), WalletRechargeFragment.this.remarksField.getText().toString().trim())});
                }
            }
        });
        // The preset buttons only replace the field text, so a preset amount still goes through
        // the submit checks, including the minimum.
        this.amount200Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                WalletRechargeFragment.this.amountField.setText("200");
            }
        });
        this.amount500Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                WalletRechargeFragment.this.amountField.setText("500");
            }
        });
        this.amount1000Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                WalletRechargeFragment.this.amountField.setText("1000");
            }
        });
        return view;
    }

    public class RechargeTask extends AsyncTask<String, Void, String> {
        String operation;

        public RechargeTask(final String operation) {
            this.operation = operation;
        }

        protected String doInBackground(final String... params) {
            // operation is reset from params[0], the same name the constructor received here.
            this.operation = params[0];
            return WalletRechargeFragment.this.soapHelper.postRequest(params[0], params[1]);
        }

        protected void onPostExecute(final String s) {
            // A fragment left while the request ran has no activity to show the result in.
            if (WalletRechargeFragment.this.getActivity() == null) {
                return;
            }
            // A null or empty reply is treated as a network failure and goes to
            // InternetErrorActivity with a "caller" extra.
            if (TextUtils.isEmpty(s)) {
                if (WalletRechargeFragment.this.progressDialog != null && WalletRechargeFragment.this.progressDialog.isShowing()) {
                    try {
                        WalletRechargeFragment.this.progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                final Intent intent = new Intent(WalletRechargeFragment.this.getActivity(), InternetErrorActivity.class);
                intent.putExtra("caller", "TransactionHistoryFragment");
                WalletRechargeFragment.this.startActivity(intent);
            } else if (this.operation.equals("Insert_WalletRecharge")) {
                if (WalletRechargeFragment.this.progressDialog != null && WalletRechargeFragment.this.progressDialog.isShowing()) {
                    try {
                        WalletRechargeFragment.this.progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // This fills status, pgUrl and statusMessage, which the lines below read.
                WalletRechargeFragment.this.parseRechargeResponse(s, "Insert_WalletRecharge");
                // "1".equals also copes with a null status when the reply had no Status tag.
                if ("1".equals(WalletRechargeFragment.this.status)) {
                    final Intent paymentPageIntent = new Intent(WalletRechargeFragment.this.getActivity(), PAyCCwalletActivity.class);
                    paymentPageIntent.putExtra("RedirectURL", WalletRechargeFragment.this.pgUrl);
                    WalletRechargeFragment.this.startActivity(paymentPageIntent);
                    // Finishing the host activity means that going back from the payment page does
                    // not return to this form.
                    WalletRechargeFragment.this.getActivity().finish();
                    return;
                }
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(WalletRechargeFragment.this.getActivity());
                alertDialog.setTitle("Wallet Recharge");
                // Any status other than "1" shows the server's message. OK clears the task and
                // restarts at NavigationDrawerActivity.
                alertDialog.setMessage(WalletRechargeFragment.this.statusMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        final Intent intent = new Intent(WalletRechargeFragment.this.getActivity(), NavigationDrawerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        WalletRechargeFragment.this.startActivity(intent);
                        WalletRechargeFragment.this.getActivity().finish();
                    }
                });
                alertDialog.create().show();
            }
        }
    }

    /**
     * Reads the three values from each element named tag, so a later element overwrites an earlier
     * one. A missing child throws on item(0), and the exception is swallowed, so that field keeps
     * its old value. A document that parses to null changes nothing.
     */
    public void parseRechargeResponse(String xml, String tag) {
        Document doc = soapHelper.parseDocument(xml);
        NodeList nodeList = null;
        if (doc != null) {
            nodeList = doc.getElementsByTagName(tag);
        }
        if (nodeList != null && nodeList.getLength() > 0) {
            // At i equal to the length, item returns null, and the element check skips that pass.
            for (int i = 0; i <= nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                Element element = (Element) node;
                if (element != null) {
                    try {
                        pgUrl = element.getElementsByTagName("PGURL")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        status = element.getElementsByTagName("Status")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        statusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }

        }
    }
}
