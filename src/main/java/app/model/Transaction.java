/*
 * Holds one wallet statement row as strings, filled through setters and read through getters named
 * for display. Amounts, date and status stay text, so no parsing or formatting happens here.
 */
package app.model;

/** One wallet row of the ITSWalletDetails reply (a credit or a debit), with the wallet balance. */
public class Transaction {
    /**
     * Amounts are kept as text, so formatting and arithmetic are left to the reader.
     */
    private String credit;
    private String debit;
    private String debitCreditStatus;
    private String transDate;
    private String details;
    private String payableAmount;
    private String balance;

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public void setDebitCreditStatus(String debitCreditStatus) {
        this.debitCreditStatus = debitCreditStatus;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setPayableAmount(String payableAmount) {
        this.payableAmount = payableAmount;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * The getter names differ from the field names: credit and debit come back as amounts,
     * transDate as the date and time, details as the remarks.
     */
    public String getCreditAmount() {
        return credit;
    }

    public String getDebitAmount() {
        return debit;
    }

    /** "1" = credit, anything else = debit. */
    public String getType() {
        return debitCreditStatus;
    }

    /**
     * Returned unchanged, in whatever date format the reply used.
     */
    public String getDateTime() {
        return transDate;
    }

    public String getRemarks() {
        return details;
    }

    public String getBalance() {
        return balance;
    }
}
