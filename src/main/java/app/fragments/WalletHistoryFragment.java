/*
 * Shows the signed-in user's wallet transactions and updates the wallet balance label. If the
 * stored user id is 0, onCreateView shows a login prompt. Otherwise it shows a progress dialog and
 * starts WalletDetailsTask, which posts the ITSWalletDetails request off the main thread.
 * onPostExecute dismisses the dialog and sends an empty reply to InternetErrorActivity. For a real
 * reply it calls parseTransactions, which rebuilds items from the XML and writes the first
 * record's balance to preferences and to WalletActivity.balanceView. The adapter is then chosen
 * from the parsed items. The progress dialog field is shared between onCreateView and the task.
 */
package app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AppPreferences;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;
import app.trips.views.TransactionAdapter;

import com.galnofen.itshktravels.activity.InternetErrorActivity;
import com.galnofen.itshktravels.activity.LoginActivity;
import com.galnofen.itshktravels.activity.WalletActivity;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.model.Transaction;

import app.core.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WalletHistoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private TransactionAdapter adapter;
    /**
     * Replaced with a new list on every parse and null until the first reply arrives. The adapter
     * is built directly on this list.
     */
    private List<Transaction> items;
    private AppPreferences sessionStore;
    private final SoapRequestBuilder walletRequestBuilder = new SoapRequestBuilder();
    private final XmlApiClient webService = new XmlApiClient();
    private Dialog dialog;
    private ProgressDialog progressDialog;
    /**
     * A value of 0 means no user is signed in, so no request is sent.
     */
    private int loggedInUserId;

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = layoutInflater.inflate(LayoutIds.fragment_transaction_history, viewGroup, false);


        recyclerView = (RecyclerView) view.findViewById(ViewIds.transaction_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        sessionStore = new AppPreferences(getActivity());
        loggedInUserId = sessionStore.getUserId();
        // The prompt cannot be cancelled by back or an outside touch, so the user must press login
        // or cancel.
        if (loggedInUserId == 0) {

            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(LayoutIds.dialog_login_prompt);
            dialog.setCancelable(false);
            TextView promptMessageView = (TextView) dialog.findViewById(ViewIds.dialog_message);
            promptMessageView.setText(getResources().getString(StringIds.login_prompt_message));
            Button login = (Button) dialog.findViewById(ViewIds.dialog_login_button);
            login.setText(getResources().getString(StringIds.login));
            Button cancel = (Button) dialog.findViewById(ViewIds.dialog_cancel_button);
            // Login clears the stored registration and signed-in flags first, so LoginActivity
            // starts from a signed-out state. NEW_TASK with CLEAR_TASK empties the back stack
            // before the host activity is finished.
            login.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    sessionStore.setCoded(false);
                    sessionStore.saveRegistration(false, "", "", "");
                    sessionStore.setLoggedIn(false);
                    final Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                    NavigationHelper.animateForward(getActivity());
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel closes the host activity, since the history has nothing to show
                    // without a user.
                    dialog.cancel();


                    getActivity().finish();

                }
            });

            dialog.show();
        } else {

            // An exception while creating or showing the dialog is swallowed, and the request
            // below is still started.
            try {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(StringIds.loading_message));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
            }
            // THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks rather than in the default
            // serial queue. The first parameter is both the operation sent by postRequest and the
            // name used to route the reply. The body is built from the stored phone and email.
            new WalletDetailsTask("ITSWalletDetails").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ITSWalletDetails", walletRequestBuilder.buildWalletDetails(126, sessionStore.getRegPhone(), sessionStore.getRegEmail(), "YOUR_AUTH_KEY"));

        }
        return view;
    }

    public class WalletDetailsTask extends AsyncTask<String, Void, String> {
        String operationName;

        public WalletDetailsTask(final String operationName) {
            this.operationName = operationName;
        }

        @Override
        protected String doInBackground(final String... params) {
            // operationName is reset from params[0], which here is the same string given to the
            // constructor.
            this.operationName = params[0];
            return WalletHistoryFragment.this.webService.postRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(final String s) {
            // A fragment left while the request ran has no activity to show the result in.
            if (getActivity() == null) {
                return;
            }
            // A null or empty reply is treated as a network failure. The "caller" extra tells
            // InternetErrorActivity which screen made the request.
            if (TextUtils.isEmpty(s)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                final Intent intent = new Intent(getActivity(), InternetErrorActivity.class);
                intent.putExtra("caller", "TransactionHistoryFragment");
                startActivity(intent);
            } else {
                // Replies are handled only for ITSWalletDetails, the single operation this
                // fragment starts.
                if (operationName.equals("ITSWalletDetails")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                    // This fills items and sets the balance label before the branch below decides
                    // between an adapter and the "No Data Found" toast.
                    parseTransactions(s, "ITSWalletTranscationDetail");
                    if (items != null && items.size() > 0) {
                        adapter = new TransactionAdapter(getActivity(), items);
                        recyclerView.setAdapter(adapter);
                    } else {
                        Toast.makeText(getActivity(), "No Data Found", Toast.LENGTH_SHORT).show();
                        recyclerView.setAdapter(null);
                    }

                }


            }
        }
    }

    /**
     * Rebuilds items from every element named tag, reading each child field on its own. A missing
     * child makes item(0) null, the resulting exception is swallowed, and that field stays unset
     * while the record is still added. A document that parses to null leaves items empty and the
     * label at "₹ 0".
     */
    public void parseTransactions(String xml, String tag) {
        Document doc = webService.parseDocument(xml);
        NodeList nodeList = null;
        if (doc != null) {
            nodeList = doc.getElementsByTagName(tag);
        }
        items = new ArrayList();
        if (nodeList != null && nodeList.getLength() > 0) {
            // At i equal to the length, item returns null, and the element check below skips it.
            for (int i = 0; i <= nodeList.getLength(); i++) {
                final Transaction transaction = new Transaction();
                Element element = (Element) nodeList.item(i);
                if (element != null) {
                    try {
                        transaction.setCredit(element.getElementsByTagName("Credit")
                                .item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        transaction.setDebit(element.getElementsByTagName("Debit")
                                .item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        transaction.setDebitCreditStatus(element
                                .getElementsByTagName("DebitCreditStatus").item(0)
                                .getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        transaction.setTransDate(element.getElementsByTagName("TransDate")
                                .item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        transaction.setDetails(element.getElementsByTagName("Details").item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        transaction.setPayableAmount(element
                                .getElementsByTagName("JM_PayableAmount").item(0)
                                .getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        transaction.setBalance(element.getElementsByTagName("Balance").item(0).getTextContent());
                    } catch (Exception e) {
                    }


                    // Records are added in document order, so index 0 is the first element the
                    // server returned.
                    items.add(transaction);


                }
            }

        }
        // The balance (the Balance of the first, newest record) is saved to preferences before display. With
        // no records the label shows "₹ 0".
        if (items != null && items.size() > 0) {
            sessionStore.setWalletBalance(items.get(0).getBalance());
            // The label reads the value back from preferences, so a Balance of "250.00" is shown
            // as "₹ 250.00".
            WalletActivity.balanceView.setText("\u20B9" + " " + sessionStore.getWalletBalance());
        } else {
            WalletActivity.balanceView.setText("\u20B9" + " " + "0");
        }
    }
}
