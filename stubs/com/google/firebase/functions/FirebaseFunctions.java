/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions) and for the
 * app's own server functions behind it, which can't be had here. The six functions run for real,
 * on the main looper, against the Realtime Database stand-in. The settings they serve come first.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the named callable functions inside the app rather than over the network, on the main
 * looper where HttpsCallableReference posts them. Settings come from the constants above. The plan
 * functions read and write the driver's STARTDATE and ENDDATE under
 * USERS/DRIVERS/<id>/PlanValidity in the local database and complete the task with a map once the
 * read returns. Dates are yyyy-MM-dd strings, so comparing them as text orders them by day.
 */
public class FirebaseFunctions {

    // ---- Settings served by the functions ----
    static final String DRIVER_SUPPORT_NO = "+910000000000";
    static final String POLICE_NO = "100";
    static final String AMBULANCE_NO = "108";
    static final String UPI_ID = "driverplans@upi";
    static final String UPI_NAME = "Driver Plans";
    /** Each plan: days, price in rupees, struck-out old price text, whether that text is crossed out. */
    static final String[][] PLANS = {
            {"30", "499", "Rs 599", "YES"},
            {"90", "1299", "Rs 1797", "YES"},
            {"180", "2399", "", "NO"},
    };
    /** A plan that ends within this many days gets a reminder. */
    static final int REMINDER_DAYS = 3;

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    /** Runs the named function and completes the result with the map it answers. */
    static void run(String name, Object data, final TaskCompletionSource<HttpsCallableResult> result) throws FirebaseException {
        switch (name) {
            case "createPlanValidityChildWithStartDateForDriver": {
                final DatabaseReference startDate = planValidity(data).child("STARTDATE");
                read(startDate, new Reader() {
                    @Override
                    public void onRead(DataSnapshot snapshot) {
                        if (!snapshot.exists()) {
                            startDate.setValue(today());
                        }
                        answer(result, "STARTDATE", snapshot.exists() ? snapshot.getValue() : today());
                    }
                });
                return;
            }
            case "checkPlanValidityInfo":
                read(planValidity(data).child("ENDDATE"), new Reader() {
                    @Override
                    public void onRead(DataSnapshot snapshot) {
                        String endDate = snapshot.exists() ? snapshot.getValue().toString() : null;
                        if (endDate == null || endDate.compareTo(today()) < 0) {
                            answer(result, "dialogDisplayMessage", "Your plan has expired. Select a plan to keep receiving rides.",
                                    "collectPaymentMode", "YES", "dialogIsCancellable", "NO");
                        } else if (endDate.compareTo(addDays(today(), REMINDER_DAYS)) <= 0) {
                            answer(result, "dialogDisplayMessage", "Your plan ends on " + endDate + ". Select a plan to keep receiving rides.",
                                    "collectPaymentMode", "YES", "dialogIsCancellable", "YES");
                        } else {
                            answer(result, "dialogDisplayMessage", "", "collectPaymentMode", "NO", "dialogIsCancellable", "YES");
                        }
                    }
                });
                return;
            case "fetchPlanDetails": {
                Map<String, Object> plans = new HashMap<>();
                for (int i = 0; i < PLANS.length; i++) {
                    plans.put("planType" + (i + 1), PLANS[i][0]);
                    plans.put("planValue" + (i + 1), PLANS[i][1]);
                    plans.put("planCancelledValue" + (i + 1), PLANS[i][2]);
                    plans.put("planCancelledValueCrossBackground" + (i + 1), PLANS[i][3]);
                }
                result.setResult(new HttpsCallableResult(plans));
                return;
            }
            case "getUpiInformation":
                answer(result, "UpiId", UPI_ID, "UpiName", UPI_NAME);
                return;
            case "getCommonCustomerDriveInfo":
                answer(result, "driverSupportNo", DRIVER_SUPPORT_NO, "policeNo", POLICE_NO, "ambulanceNo", AMBULANCE_NO);
                return;
            case "onPaymentSuccessTask": {
                Map<?, ?> payment = (Map<?, ?>) data;
                String[] plan = null;
                for (String[] offered : PLANS) {
                    if (offered[0].equals(payment.get("planTypeSelected")) && offered[1].equals(payment.get("planValueSelected"))) {
                        plan = offered;
                    }
                }
                if (plan == null) {
                    throw new FirebaseException("INVALID_ARGUMENT: no such plan at that price");
                }
                final int days = Integer.parseInt(plan[0]);
                final DatabaseReference endDate = planValidity(payment.get("driverId")).child("ENDDATE");
                read(endDate, new Reader() {
                    @Override
                    public void onRead(DataSnapshot snapshot) {
                        // Paid days start today, or at the end of days still left.
                        String from = today();
                        if (snapshot.exists() && snapshot.getValue().toString().compareTo(from) > 0) {
                            from = snapshot.getValue().toString();
                        }
                        String newEndDate = addDays(from, days);
                        endDate.setValue(newEndDate);
                        answer(result, "ENDDATE", newEndDate);
                    }
                });
                return;
            }
            default:
                // Failures, here and for an unknown plan above, are a plain FirebaseException
                // whose message begins with the error code, whereas the real SDK fails the task
                // with a FirebaseFunctionsException that carries a Code.
                throw new FirebaseException("NOT_FOUND: no function named " + name);
        }
    }

    private interface Reader {
        void onRead(DataSnapshot snapshot);
    }

    private static void read(DatabaseReference ref, final Reader reader) {
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                reader.onRead(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static DatabaseReference planValidity(Object driverId) {
        return FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(driverId.toString()).child("PlanValidity");
    }

    private static void answer(TaskCompletionSource<HttpsCallableResult> result, Object... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
        }
        result.setResult(new HttpsCallableResult(data));
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    private static String today() {
        return dateFormat().format(new Date());
    }

    private static String addDays(String date, int days) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat().parse(date));
        } catch (ParseException e) {
            throw new IllegalStateException("Stored date is not yyyy-MM-dd: " + date, e);
        }
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return dateFormat().format(calendar.getTime());
    }
}
