/*
 * Runs one fingerprint-gated signing action per launch, chosen from intent extras that carry
 * URL-safe base64 JSON, and shows the outcome as a toast before finishing. Enrolment creates a
 * fresh EC key in the Android Keystore, with an attestation challenge taken from the enrol code,
 * and signs the code once the prompt succeeds. It then posts the public key, the certificate chain
 * and the signature to the callback. An approval request is checked against the saved pairing and
 * its expiry, then answered with a signed approve or an unsigned deny. Every network call runs off
 * the main thread, and the pairing is stored only after the computer accepts enrolment.
 */
package com.pelvilio.phone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.widget.Toast;

import com.pelvilio.phone.core.ApprovalMessage;
import com.pelvilio.phone.core.Json;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The fingerprint that unlocks the signing key is a class-3 gate: BiometricPrompt with only
 * BIOMETRIC_STRONG, so a strong biometric gates the key and a device PIN alone can never sign.
 * Without a strong biometric enrolled, this phone cannot approve anything.
 */
public final class ApproveActivity extends Activity {

  /**
   * Keystore alias of the single signing key; makeKey deletes any entry under it, so each
   * enrolment replaces the previous key.
   */
  static final String ALIAS = "aug_approver_v1";
  /**
   * Preferences file holding "broker", the paired callback URL, and "device", the sealed device
   * token.
   */
  private static final String PREFS = "aug_approve";
  /**
   * Hands biometric callbacks to the main thread, so the settled flags in prompt and the calls to
   * done are only touched there.
   */
  private final Executor uiExecutor = r -> runOnUiThread(r);

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // These window flags exist from API 27 and let the prompt show over the lock screen and wake
    // the display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    // The key parameters and prompt authenticators used below need API 30, so older phones stop
    // here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      done("This phone's Android is too old for fingerprint approvals.");
      return;
    }
    BiometricManager bm = getSystemService(BiometricManager.class);
    if (bm == null
        || bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          != BiometricManager.BIOMETRIC_SUCCESS) {
      done("Set up a fingerprint on this phone first.");
      return;
    }
    // A bad base64 string or bad JSON throws and ends up in the catch below. If both extras are
    // present, enrolment wins; with neither, the activity finishes without a message.
    try {
      String enrol = getIntent().getStringExtra("aug_enroll");
      String req = getIntent().getStringExtra("aug_req");
      if (enrol != null) {
        enroll(Json.parseObject(b64url(enrol)));
      } else if (req != null) {
        request(Json.parseObject(b64url(req)));
      } else {
        done(null);
      }
    } catch (Exception e) {
      done("That approval request was not valid.");
    }
  }

  /**
   * Decodes the URL-safe alphabet without padding; malformed input throws
   * IllegalArgumentException, which onCreate catches.
   */
  private static String b64url(String s) {
    return new String(Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
        StandardCharsets.UTF_8);
  }

  private SharedPreferences prefs() {
    return getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  // ── Enrolment ────────────────────────────────────────────────────────────────

  private void enroll(Map<String, Object> m) throws Exception {
    // Missing "code" or "cb" become empty strings and are rejected by the check below; "host" is
    // only used in the prompt text.
    String code = Json.str(m, "code", "");
    String cb = Json.str(m, "cb", "");
    String host = Json.str(m, "host", "this computer");
    if (code.isEmpty() || !ApprovalMessage.callbackShapeOk(cb)) {
      done("Enrol request not valid.");
      return;
    }
    // The attestation challenge is the SHA-256 of the enrol code.
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    byte[] challenge = sha256.digest(code.getBytes(StandardCharsets.UTF_8));
    // The key must exist before the prompt because the Signature handed to the prompt has to be
    // initialised with its private key.
    boolean strongbox = makeKey(challenge);
    byte[] spki = publicKey().getEncoded();
    String fp = fingerprint(spki);

    // The key needs authentication on every use, so this Signature can only sign after the prompt
    // succeeds with it as its CryptoObject.
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initSign(privateKey());
    prompt("Use this phone to approve admin requests from " + host + "?",
        "Key " + fp + (strongbox ? " · StrongBox" : " · hardware keystore"),
        "Bots on " + host + " will ask here before sudo, password reveals "
            + "and other sign-offs. Each one needs your fingerprint.",
        s, () -> {
          try {
            // The signed bytes are "ENROLL", a newline and the code, which ties the signature to
            // this enrolment.
            s.update(("ENROLL\n" + code).getBytes(StandardCharsets.UTF_8));
            String sig = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
            List<String> chain = new ArrayList<>();
            // The chain carries the attestation for the challenge; with no chain an empty list is
            // sent.
            Certificate[] certs = keyStore().getCertificateChain(ALIAS);
            if (certs != null) {
              for (Certificate c : certs) {
                chain.add(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
              }
            }
            // isEnrol is true and cb is passed as the pairing, so post saves cb as the broker only
            // on a 200 reply.
            post(
                cb + "/v1/enroll",
                Json.map(
                    "code", code,
                    "spki", Base64.encodeToString(spki, Base64.NO_WRAP),
                    "chain", chain,
                    "strongbox", strongbox,
                    "device", Build.MODEL,
                    "sig", sig),
                true, cb);
          } catch (Exception e) {
            done("Enrol failed.");
          }
        }, () -> done("Not enrolled."));
  }

  /**
   * Generate the key. StrongBox first, falling back to the TEE when StrongBox is unavailable.
   * Both require strong biometric authentication per use.
   */
  private boolean makeKey(byte[] challenge) throws Exception {
    KeyStore ks = keyStore();
    if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
    // Tries StrongBox first; a StrongBoxUnavailableException on that pass moves on to the TEE
    // pass, while any other exception goes up to onCreate. The value returned reports which kind
    // of key was made.
    for (boolean strongbox : new boolean[] {true, false}) {
      try {
        KeyGenParameterSpec spec =
            new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(
                    0, // 0 means require authentication on EVERY use, never inside a window
                    KeyProperties.AUTH_BIOMETRIC_STRONG)
                .setInvalidatedByBiometricEnrollment(true)
                .setAttestationChallenge(challenge)
                .setIsStrongBoxBacked(strongbox)
                .build();
        KeyPairGenerator kpg =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        kpg.initialize(spec);
        kpg.generateKeyPair();
        return strongbox;
      } catch (StrongBoxUnavailableException e) {
        if (!strongbox) throw e;
      }
    }
    // Each pass either returns or throws, so the loop never reaches this line.
    return false;
  }

  // ── Per-request approval ─────────────────────────────────────────────────────

  private void request(Map<String, Object> req) throws Exception {
    // Unlike the extras, "msg" is decoded with the standard base64 alphabet.
    String id = Json.str(req, "id", "");
    String cb = Json.str(req, "cb", "");
    ApprovalMessage m =
        ApprovalMessage.parse(Base64.decode(Json.str(req, "msg", ""), Base64.NO_WRAP));

    // A request is only acted on if its callback is the paired computer's and its id matches
    // the id inside the message.
    String paired = prefs().getString("broker", null);
    if (paired == null) {
      done("This phone is not set up as an approver.");
      return;
    }
    // The callback must equal the stored broker string exactly. A message with no id field yields
    // null, which never equals the request id.
    if (!paired.equals(cb) || !id.equals(m.fields.get("id"))) {
      done("Request was not from your paired computer.");
      return;
    }
    // Computed once, so the "Expires in" figure in the prompt is a snapshot and does not count
    // down.
    long left = m.secondsLeft(System.currentTimeMillis());
    if (left <= 0) {
      done("That request already expired.");
      return;
    }

    Signature s = Signature.getInstance("SHA256withECDSA");
    try {
      // Initialisation throws this once fingerprint enrolment changed after the key was made,
      // because the key was built with invalidation on enrolment.
      s.initSign(privateKey());
    } catch (KeyPermanentlyInvalidatedException e) {
      done("Fingerprints changed; enrol this phone again.");
      return;
    }
    String what = "sudo".equals(m.fields.get("action")) ? "Command: " : "Details: ";
    String body =
        "Requested by: " + m.fields.get("bot") + "\n"
            + what + m.fields.get("details") + "\n"
            + "As: " + m.fields.get("user") + " → " + m.fields.get("target") + "\n"
            + "Expires in " + left + "s · id " + id;
    // Approve signs the message's toSign bytes. The Deny button and any prompt error, including
    // the user cancelling, send an unsigned deny.
    prompt(m.title(), m.fields.get("action") + " · " + m.fields.get("host"), body, s, () -> {
      try {
        s.update(m.toSign());
        post(
            cb + "/v1/respond",
            Json.map("id", id, "decision", "approve",
                "sig", Base64.encodeToString(s.sign(), Base64.NO_WRAP)),
            false, cb);
      } catch (Exception e) {
        done("Could not sign.");
      }
    }, () -> post(cb + "/v1/respond", Json.map("id", id, "decision", "deny"), false, cb));
  }

  // ── The prompt ───────────────────────────────────────────────────────────────

  private void prompt(
      String title, String subtitle, String body, Signature cryptoObj, Runnable ok, Runnable no) {
    CancellationSignal cancel = new CancellationSignal();
    // The one-element array lets the lambdas set the flag. Only the first of Deny, success or
    // error runs its action, which stops a second post or a second done.
    boolean[] settled = {false};
    BiometricPrompt p =
        new BiometricPrompt.Builder(this)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDescription(body)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setConfirmationRequired(true)
            .setNegativeButton("Deny", uiExecutor, (d, w) -> {
              if (!settled[0]) {
                settled[0] = true;
                no.run();
              }
            })
            .build();
    p.authenticate(
        new BiometricPrompt.CryptoObject(cryptoObj),
        cancel,
        uiExecutor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(
              BiometricPrompt.AuthenticationResult r) {
            if (!settled[0]) {
              settled[0] = true;
              ok.run();
            }
          }
          // Errors such as cancel or lockout count as a refusal and run the same path as Deny.
          @Override public void onAuthenticationError(int code, CharSequence msg) {
            if (!settled[0]) {
              settled[0] = true;
              no.run();
            }
          }
        });
  }

  // ── Wire ─────────────────────────────────────────────────────────────────────

  private void post(String url, Map<String, Object> body, boolean isEnrol, String paired) {
    // Android forbids network calls on the main thread, so the request runs on a new thread and
    // reports back through runOnUiThread.
    new Thread(() -> {
      // Any exception from connect, write or parse leaves this message in place.
      String note = "Could not reach the computer.";
      try {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(8000);
        h.setReadTimeout(15000);
        h.setDoOutput(true);
        h.setRequestMethod("POST");
        h.setRequestProperty("Content-Type", "application/json");
        // The device token the broker issued at enrolment, if there is one.
        String tok = deviceToken();
        // The header is sent only when a token was saved and TokenVault.open succeeded.
        if (tok != null) h.setRequestProperty("X-Aug-Device", tok);
        try (OutputStream out = h.getOutputStream()) {
          out.write(Json.bytes(body));
        }
        int code = h.getResponseCode();
        // Only a 200 reply to an enrolment saves the pairing; an enrolment refused with another
        // code falls through to the 410 or refused branches.
        if (isEnrol && code == 200) {
          Map<String, Object> r =
              Json.parseObject(new String(readAll(h), StandardCharsets.UTF_8));
          // The pairing is saved only once the computer has accepted the enrolment.
          prefs().edit()
              .putString("broker", paired)
              .putString("device", TokenVault.seal(Json.str(r, "device_token", "")))
              .apply();
          note = "This phone now approves requests (key " + Json.str(r, "fingerprint", "?") + ").";
        } else if (code == 200) {
          // The toast follows the decision that was sent, not anything read from the reply.
          note = "approve".equals(body.get("decision")) ? "Approved." : "Denied.";
        } else if (code == 410) {
          note = "That request already ended.";
        } else {
          note = "The computer refused it (" + code + ").";
        }
      } catch (Exception e) {
        // Keeps the "Could not reach" note.
      }
      final String out = note;
      // done finishes the activity, so the screen stays up until the reply or the timeout (8 s
      // connect, 15 s read).
      runOnUiThread(() -> done(out));
    }).start();
  }

  /**
   * Returns null when nothing is saved or when the sealed token cannot be opened.
   */
  private String deviceToken() {
    String saved = prefs().getString("device", null);
    try {
      return saved == null ? null : TokenVault.open(saved);
    } catch (Exception e) {
      return null;
    }
  }

  private static byte[] readAll(HttpURLConnection h) throws Exception {
    InputStream in = h.getInputStream();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0 && o.size() < 65536) o.write(buf, 0, n);
    return o.toByteArray();
  }

  // ── Key access ───────────────────────────────────────────────────────────────

  private static KeyStore keyStore() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // The Android Keystore must be loaded, with a null parameter, before any alias can be read.
    ks.load(null);
    return ks;
  }

  private static PrivateKey privateKey() throws Exception {
    return (PrivateKey) keyStore().getKey(ALIAS, null);
  }

  private static PublicKey publicKey() throws Exception {
    return keyStore().getCertificate(ALIAS).getPublicKey();
  }

  /** First 12 bytes of the SPKI's SHA-256 in hex, a colon after every two bytes. */
  static String fingerprint(byte[] spki) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(spki);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 12; i++) {
      if (i > 0 && i % 2 == 0) sb.append(':');
      sb.append(String.format("%02x", digest[i]));
    }
    return sb.toString();
  }

  /**
   * A null message finishes without a toast.
   */
  private void done(String msg) {
    if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    finish();
  }
}
