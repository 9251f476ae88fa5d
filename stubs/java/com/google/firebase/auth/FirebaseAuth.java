package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Firebase Authentication (it needs Google's servers): it keeps in memory the
 * accounts made through it (email and password, phone number, Google credential) and answers with
 * real Tasks of play-services-tasks. The mails and SMS codes it "sends" are kept, not sent.
 * Test hooks: {@code instance = null} starts afresh; {@link #verifyEmail} marks an address
 * verified (as opening the mailed link would); {@link #sentVerificationMails},
 * {@link #sentPasswordResetMails} and {@link #sentSmsCodes} (phone number -> last code).
 */
public class FirebaseAuth {

    public static FirebaseAuth instance;

    public final List<FirebaseUser> users = new ArrayList<>();
    public final List<String> sentVerificationMails = new ArrayList<>();
    public final List<String> sentPasswordResetMails = new ArrayList<>();
    public final Map<String, String> sentSmsCodes = new HashMap<>();
    /** verification id -> {phone number, code} of each code sent and not used yet */
    final Map<String, String[]> verifications = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return Tasks.forException(invalidEmail());
        if (password == null || password.length() < 6) {
            // A weak password fails as a plain FirebaseAuthException with ERROR_WEAK_PASSWORD,
            // whereas Firebase throws its subclass FirebaseAuthWeakPasswordException.
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (findUser(email, null) != null) {
            // Firebase throws a FirebaseAuthUserCollisionException for an address in use, while
            // this gives a plain FirebaseAuthException with the same code.
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = newUser(email.trim().toLowerCase(Locale.ROOT), null);
        user.password = password;
        return signedIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return Tasks.forException(invalidEmail());
        FirebaseUser user = findUser(email, null);
        if (user == null) return Tasks.forException(userNotFound());
        if (user.password == null || !user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(user);
    }

    /** Takes a phone credential (its code must be the one sent) or a Google one (its id token). */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) {
            PhoneAuthCredential phone = (PhoneAuthCredential) credential;
            String[] sent = verifications.get(phone.verificationId);
            if (sent == null) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                        "The verification ID used to create the phone auth credential is invalid."));
            }
            if (!sent[1].equals(phone.getSmsCode())) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid."));
            }
            verifications.remove(phone.verificationId);
            FirebaseUser user = findUser(null, sent[0]);
            return signedIn(user != null ? user : newUser(null, sent[0]));
        }
        JSONObject claims;
        try {
            // The payload is only decoded, with no signature, issuer or expiry checked, whereas
            // Firebase verifies a Google id token before it signs anyone in.
            String payload = credential.idToken.split("\\.")[1];
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), "UTF-8"));
        } catch (Exception e) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        String email = claims.optString("email").toLowerCase(Locale.ROOT);
        FirebaseUser user = findUser(email, null);
        if (user == null) user = newUser(email, null);
        if (user.displayName == null) user.displayName = claims.optString("name", null);
        if (!user.providers.contains(GoogleAuthProvider.PROVIDER_ID)) user.providers.add(GoogleAuthProvider.PROVIDER_ID);
        user.emailVerified = true;
        return signedIn(user);
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        if (!isEmail(email)) return Tasks.forException(invalidEmail());
        FirebaseUser user = findUser(email, null);
        List<String> methods = new ArrayList<>();
        if (user != null) {
            if (user.password != null) methods.add("password");
            if (user.providers.contains(GoogleAuthProvider.PROVIDER_ID)) methods.add(GoogleAuthProvider.PROVIDER_ID);
        }
        return Tasks.forResult(new SignInMethodQueryResult(methods));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!isEmail(email)) return Tasks.forException(invalidEmail());
        if (findUser(email, null) == null) return Tasks.forException(userNotFound());
        sentPasswordResetMails.add(email.trim().toLowerCase(Locale.ROOT));
        return Tasks.forResult(null);
    }

    /** Test hook: the owner of the address opened the verification link. */
    public void verifyEmail(String email) {
        FirebaseUser user = findUser(email, null);
        if (user != null) user.emailVerified = true;
    }

    /** "Sends" a 6-digit code to the number and answers the callbacks on the main thread. */
    void verifyPhoneNumber(PhoneAuthOptions options) {
        final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        Handler main = new Handler(Looper.getMainLooper());
        if (options.phoneNumber == null || !options.phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect. Please enter the phone number in E.164 format.")));
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        final String verificationId = randomId(36);
        // A sent code stays valid until a sign-in uses it and never expires, whereas Firebase
        // codes expire.
        verifications.put(verificationId, new String[]{options.phoneNumber, code});
        sentSmsCodes.put(options.phoneNumber, code);
        // After a valid number only onCodeSent is called; Firebase can also call
        // onVerificationCompleted when it verifies the number without the code.
        main.post(() -> callbacks.onCodeSent(verificationId, new PhoneAuthProvider.ForceResendingToken()));
    }

    FirebaseUser findUser(String email, String phoneNumber) {
        for (FirebaseUser user : users) {
            if (email != null && email.trim().equalsIgnoreCase(user.email)) return user;
            if (phoneNumber != null && phoneNumber.equals(user.phoneNumber)) return user;
        }
        return null;
    }

    FirebaseUser newUser(String email, String phoneNumber) {
        FirebaseUser user = new FirebaseUser(randomId(28), email, phoneNumber);
        users.add(user);
        return user;
    }

    /**
     * The Task is already complete when returned, whereas Firebase completes it after a round trip
     * to its servers.
     */
    Task<AuthResult> signedIn(final FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    static boolean isEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static FirebaseAuthException invalidEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    static FirebaseAuthException userNotFound() {
        // ERROR_USER_NOT_FOUND comes as a plain FirebaseAuthException here, whereas Firebase
        // throws its subclass FirebaseAuthInvalidUserException.
        return new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    static String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        return id.toString();
    }
}
