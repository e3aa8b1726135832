/*
 * Remembers which purchase transactions have already been sent, as a list of maps holding a
 * transaction id and a user id. The list is stored as encrypted UTF-8 JSON in transactions.dat
 * under the pasteboard directory. The constructor loads it, saveTransaction appends an entry and
 * rewrites the whole file, and isTransactionSent scans it for a matching pair. One lock guards the
 * in-memory list in both of those methods.
 */
package ru.pelraro.mrgservice;

import java.nio.charset.Charset;
import java.util.Comparator;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

class MRGSBillingTransactions {

    private final Object transactionsLock = new Object();
    private MRGSList sentTransactions;

    public MRGSBillingTransactions() {
        Optional<MRGSList> transactions = loadTransactionsList();
        sentTransactions = transactions.isPresent() ? transactions.get() : new MRGSList();
    }


    /**
     * Yields empty when the file is missing, when decoding fails, or when listWithString returns
     * null.
     */
    public Optional<MRGSList> loadTransactionsList() {
        MRGSLog.function();
        byte[] encriptData = MRGSFileManager.readFile(getTransactionsdPath());
        if (null == encriptData) {
            return Optional.empty();
        }
        byte[] decriptData = MRGS.decode(encriptData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (decriptData == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }

        String transactions = new String(decriptData, Charset.forName("utf-8"));
        MRGSList transactionsList = MRGSJson.listWithString(transactions);
        return Optional.ofNullable(transactionsList);
    }

    public void saveTransactionsList(MRGSList transactions) {
        MRGSLog.function();
        // An empty list is never written, so emptying the list in memory leaves the old file in
        // place.
        if (transactions == null || transactions.size() == 0) {
            return;
        }

        String json = MRGSJson.stringWithList(transactions);
        byte[] encriptData = MRGS.encode(json.getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        MRGSFileManager.writeFile(encriptData, getTransactionsdPath());
    }

    public void saveTransaction(String transactionIdentifier, String userID) {
        MRGSLog.function();
        // Only the transaction id must be non-empty. An entry saved with an empty userID can never
        // be found, because isTransactionSent returns false for an empty user id.
        if (MRGSStringUtils.isEmpty(transactionIdentifier)) {
            return;
        }

        synchronized (transactionsLock) {
            MRGSMap transaction = new MRGSMap();
            transaction.addObject("transaction", transactionIdentifier);
            transaction.addObject("userId", userID);
            sentTransactions.add(transaction);
            saveTransactionsList(sentTransactions);
        }
    }

    public boolean isTransactionSent(String transaction, String userId) {
        if (MRGSStringUtils.isEmpty(transaction) || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        synchronized (transactionsLock) {
            // Rereads the file while the in-memory list is empty, so entries written to the file
            // after construction can still be found.
            if (sentTransactions == null || sentTransactions.size() == 0) {
                Optional<MRGSList> transactions = loadTransactionsList();
                sentTransactions = transactions.isPresent() ? transactions.get() : new MRGSList();
            }

            MRGSMap search = new MRGSMap();
            search.addObject("transaction", transaction);
            search.addObject("userId", userId);
            // Returns 0 only when both the user id and the transaction id match and -1 otherwise,
            // so it serves as an equality test, not an ordering.
            Comparator<Object> comparator = new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    MRGSMap first = (MRGSMap)o1;
                    MRGSMap second = (MRGSMap)o2;
                    String firstUser = (String)first.get("userId", "firstUser");
                    String firstTransaction = (String)first.get("transaction", "firstTransaction");
                    String secondUser = (String)second.get("userId", "secondUser");
                    String secondTransaction = (String)second.get("transaction", "secondTransaction");

                    if (firstUser.equals(secondUser) && firstTransaction.equals(secondTransaction))
                        return 0;
                    else
                        return -1;
                }

            };

            // entries are kept in insertion order, so search them one by one
            int pos = -1;
            // Stops at the first match; pos stays -1 when none is found.
            for (int i = 0; i < sentTransactions.size() && pos < 0; i++) {
                if (comparator.compare(sentTransactions.get(i), search) == 0) {
                    pos = i;
                }
            }

            return pos >= 0;
        }
    }

    public String getTransactionsdPath() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }
}
