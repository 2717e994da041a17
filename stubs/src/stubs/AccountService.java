package stubs;

import static stubs.OperatorServer.intParam;
import static stubs.OperatorServer.param;
import static stubs.OperatorServer.row;
import static stubs.OperatorServer.status;

/**
 * The stand-in server's handlers of the account requests (LoginActivity, RegistrationActivity,
 * VerificationActivity, Activity_ForgotPassword), computed from the users in the Store.
 * A registration makes an unverified user with a verification code; the code is printed on the
 * server's standard output (and readable as Store.User.verificationCode).
 */
public class AccountService {
    public static void register(OperatorServer server) {
        Store store = server.store();

        // Login by e-mail or mobile number; an unverified user or a wrong password is refused.
        server.register("MyBookingLogin", params -> {
            Store.User user = store.userByLogin(param(params, "Email"));
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            if (user == null) {
                reply.append(status(0, "No account is registered with this e-mail or mobile number."));
            } else if (!user.password.equals(param(params, "Password"))) {
                reply.append(status(0, "Incorrect password. Please try again."));
            } else if (!user.verified) {
                reply.append(status(0, "Your mobile number is not verified yet. Please register again to get a new code."));
            } else {
                reply.append(row("LoginDetails", "CustID", user.id, "CustName", user.name,
                        "CustEmail", user.email, "CustMobile", user.mobile));
                for (Store.IdProof proof : store.idProofs) {
                    reply.append(row("IDProof", "ID", proof.id, "Name", proof.name));
                }
                reply.append(status(1, "Login successful."));
            }
            return reply.append("</NewDataSet>").toString();
        });

        // The wallet of a logged-in customer: found by id, checked against the password.
        server.register("GetVerifyWalletAccount", params -> {
            Store.User user = store.user(intParam(params, "CustId"));
            boolean found = user != null && user.verified && user.password.equals(param(params, "Password"));
            return "<NewDataSet>" + row("VerifyWalletAccount",
                    "StatusMessage", found ? "Wallet account verified." : "No wallet account was found for this customer.",
                    "Status", found ? 1 : 0, "PassWalletID", found ? user.walletId : "")
                    + "</NewDataSet>";
        });

        // A new mobile makes an unverified user with a code; the same unverified mobile again re-sends
        // the code; a mobile or e-mail of another registration is refused.
        server.register("ApplicationRegistration", params -> {
            String mobile = param(params, "Phone");
            String email = param(params, "Email");
            Store.User byMobile = store.userByLogin(mobile);
            Store.User byEmail = store.userByLogin(email);
            int status;
            String message;
            if (byMobile != null && byMobile.verified) {
                status = 0;
                message = "This mobile number is already registered.";
            } else if (byEmail != null && byEmail != byMobile) {
                status = 0;
                message = "This e-mail address is already registered.";
            } else if (byMobile != null) {
                status = 1;
                message = "The verification code has been sent again to " + mobile + ".";
                System.out.println("[stand-in] verification code for " + mobile + ": " + byMobile.verificationCode);
            } else {
                Store.User user = store.addUser(param(params, "Name"), email, mobile, param(params, "Password"),
                        param(params, "Gender"));
                status = 1;
                message = "A verification code has been sent to " + mobile + ".";
                System.out.println("[stand-in] verification code for " + mobile + ": " + user.verificationCode);
            }
            return "<NewDataSet>" + row("ApplicationRegistration", "StatusMessage", message, "Verification", 0,
                    "Status", status) + "</NewDataSet>";
        });

        // The right code verifies the user registered with this mobile; a wrong one is refused.
        server.register("ApplicationVerifyVerificationCode", params -> {
            Store.User user = store.userByLogin(param(params, "Phone"));
            int status;
            String message;
            if (user == null) {
                status = 0;
                message = "This mobile number is not registered.";
            } else if (!user.verificationCode.equals(param(params, "VerificationCode"))) {
                status = 0;
                message = "The verification code is not correct.";
            } else {
                user.verified = true;
                status = 1;
                message = "Your mobile number has been verified.";
            }
            return "<NewDataSet>" + row("ApplicationVerifyVerificationCode", "StatusMessage", message,
                    "Status", status) + "</NewDataSet>";
        });

        // The password goes to the user whose e-mail and mobile both match.
        server.register("ForgetPassword", params -> {
            Store.User user = store.userByLogin(param(params, "Email"));
            boolean known = user != null && user.mobile.equals(param(params, "Phone"));
            return "<NewDataSet>" + row("SendFeedBack", "StatusMessage", known
                    ? "Your password has been sent to " + user.email + "."
                    : "No account matches this e-mail address and mobile number.",
                    "Status", known ? 1 : 0) + "</NewDataSet>";
        });
    }
}
