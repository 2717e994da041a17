package stubs;

import static stubs.OperatorServer.doubleParam;
import static stubs.OperatorServer.el;
import static stubs.OperatorServer.intParam;
import static stubs.OperatorServer.money;
import static stubs.OperatorServer.param;
import static stubs.OperatorServer.row;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in server's handlers of the wallet requests: the user's wallet rows with the balance
 * (ITSWalletDetails), a recharge request (Insert_WalletRecharge) and the recharge gateway page. Like
 * the booking gateway, the recharge gateway answers unpaid (balance unchanged) unless a test has
 * called Store.payNextOrder(); a paid recharge credits the wallet and goes on to RechargeSuccess.aspx.
 */
public class WalletService {
    private static final DateTimeFormatter TRANS_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy h:mm a", Locale.ENGLISH);
    private static final String PAGES = "/Application/WalletRecharge/";

    /** A recharge waiting for the gateway's answer. */
    private static class Recharge {
        int userId;
        double amount;
        String remarks;
    }

    public static void register(OperatorServer server) {
        Store store = server.store();
        Map<Integer, Recharge> pending = new HashMap<>();
        int[] nextRechargeId = {9001};

        // The user found by mobile or e-mail; rows newest first, each with the balance after it
        // (so the first row carries the current balance). An unknown user has no rows.
        server.register("ITSWalletDetails", params -> {
            Store.User user = store.userByLogin(param(params, "Mobile"));
            if (user == null) {
                user = store.userByLogin(param(params, "Email"));
            }
            StringBuilder reply = new StringBuilder();
            for (int i = store.walletTransactions.size() - 1; user != null && i >= 0; i--) {
                Store.WalletTransaction t = store.walletTransactions.get(i);
                if (t.userId != user.id) {
                    continue;
                }
                reply.append(row("ITSWalletTranscationDetail", "Credit", money(t.credit ? t.amount : 0),
                        "Debit", money(t.credit ? 0 : t.amount), "DebitCreditStatus", t.credit ? 1 : 2,
                        "TransDate", TRANS_DATE.format(t.date), "Details", t.details,
                        "JM_PayableAmount", money(t.amount), "Balance", money(t.balance)));
            }
            return reply.toString();
        });

        // Refuses an unknown user and an amount below the minimum recharge (the MinimumRecharge of
        // ApplicationVersionCheck); otherwise records a pending recharge and returns its gateway page.
        server.register("Insert_WalletRecharge", params -> {
            Store.User user = store.user(intParam(params, "UserId"));
            double amount = doubleParam(params, "Amount");
            double minimum = Double.parseDouble(store.minimumRecharge);
            String message;
            if (user == null) {
                message = "Please log in to recharge your wallet.";
            } else if (amount <= 0 || amount < minimum) {
                message = "Recharge minimum amount with \u20b9 " + store.minimumRecharge;
            } else {
                Recharge recharge = new Recharge();
                recharge.userId = user.id;
                recharge.amount = amount;
                recharge.remarks = param(params, "Remarks");
                int id = nextRechargeId[0]++;
                pending.put(id, recharge);
                return row("Insert_WalletRecharge", "Status", 1, "StatusMessage", "Recharge request created",
                        "PGURL", server.base() + PAGES + "Pay.aspx?rid=" + id);
            }
            return row("Insert_WalletRecharge", "Status", 0, "StatusMessage", message, "PGURL", "");
        });

        // The recharge gateway stand-in: paid only when a test asked for it (then the wallet is
        // credited and the success page follows), otherwise the recharge is dropped unpaid.
        server.registerPage(PAGES + "Pay.aspx", query -> {
            int id = intParam(query, "rid");
            Recharge recharge = pending.remove(id);
            String next;
            if (recharge != null && store.gatewayPaysNext) {
                store.gatewayPaysNext = false;
                store.addWalletTransaction(recharge.userId, true, recharge.amount,
                        recharge.remarks.isEmpty() ? "Wallet recharge" : "Wallet recharge - " + recharge.remarks,
                        LocalDateTime.now());
                next = server.base() + PAGES + "RechargeSuccess.aspx?rid=" + id;
            } else {
                next = server.base() + PAGES + "RechargeFailed.aspx?rid=" + id;
            }
            return OperatorServer.redirectPage("Wallet recharge " + id, next);
        });

        server.registerPage(PAGES + "RechargeSuccess.aspx", query ->
                "<html><body><h3>Recharge successful</h3>" + el("p", "Recharge " + intParam(query, "rid")
                        + " was credited to your wallet.") + "</body></html>");

        server.registerPage(PAGES + "RechargeFailed.aspx", query ->
                "<html><body><h3>Transaction cancelled</h3>" + el("p", "Recharge " + intParam(query, "rid")
                        + " was not paid.") + "</body></html>");
    }
}
