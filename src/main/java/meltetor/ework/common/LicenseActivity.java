/*
 * Drives the license screen for the logged-in user. onCreate reads the user id from shared
 * preferences and loads that user from the Room-style DAO, and it leaves early if either is
 * missing. It then binds views, wires listeners, fills in the user and payment info, and starts
 * the open-time license check. That check syncs with the server, or with the local saved key when
 * offline, and falls back to a free-trial request when no key exists anywhere. Every outcome ends
 * in verifySavedLicense, the status card, or one of the error states. The callbacks share
 * currentUser, currentRemarks and cachedDeviceId.
 */
package meltetor.ework.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import meltetor.ework.R;
import meltetor.ework.utils.NetworkUtils;

public class LicenseActivity extends BaseActivity {

	/**
	 * Log tag for most messages here; a few calls log under the same literal string written out by
	 * hand.
	 */
	private static final String TAG = "LicenseActivity";
	/**
	 * Shared-preferences file that holds the login session; handleLogout clears the whole file,
	 * not just the user id.
	 */
	private static final String PREF_NAME = "meltetor_prefs";
	/**
	 * Preference key whose empty or missing value means no one is logged in, which makes onCreate
	 * finish immediately.
	 */
	private static final String KEY_LOGGED_IN_USER_ID = "logged_in_user_id";

	// ── Views — License Input ─────────────────────────────────────────────────
	private TextInputLayout tilLicenseKey;
	/**
	 * Both the source and the sink of the key. Server sync, trial and verification code write into
	 * it, and handleActivateLicense reads it back.
	 */
	private TextInputEditText etLicenseKey;
	private Button btnActivate;

	// Payment card
	private Button btnCopyJazzCash;
	/**
	 * The number views double as the clipboard source, so whatever text they show ("Loading...",
	 * "N/A", a number) is what gets copied.
	 */
	private TextView tvJazzCashNumber, tvJazzCashName, tvPrice;
	private TextView tvEasyPaisaNumber, tvEasyPaisaName;
	private Button btnCopyEasyPaisa;

	// Remarks card
	private View cardRemarks;
	/**
	 * Shown only when admin remarks are non-empty; see showRemarks.
	 */
	private TextView tvRemarksCard;

	// Status card (hidden by default)
	private View cardLicenseStatus;
	/**
	 * Filled only by showStatusCard from a LicenseInfo built in verifySavedLicense.onValid.
	 */
	private TextView tvStatusBadge, tvDaysRemaining, tvLicenseMessage;
	private ProgressBar pbLicenseProgress;
	private TextView tvStartDate, tvEndDate;

	/**
	 * tvDeviceId shows cachedDeviceId, which populateUserInfo fills in.
	 */
	private TextView tvUserId, tvDeviceId;
	private ImageView btnCopyUserId, btnCopyDeviceId;
	private Button btnLogout;
	/**
	 * Both start hidden in bindViews and are shown only by the status, error and trial branches.
	 */
	private Button btnRenew, btnGenerateLicense;

	// ── State ─────────────────────────────────────────────────────────────────
	private AppDatabase db;
	/**
	 * Used directly on the main thread for lookups and the license update in
	 * autoSaveLicenseIfNeeded.
	 */
	private AppDatabase.UserDao userDao;
	/**
	 * Reloaded from the DAO after each open-time sync, so later reads see the license stored by
	 * the sync helper. It can become null if the row disappeared.
	 */
	private AppDatabase.User currentUser;

	/**
	 * Set when the user taps Renew.
	 */
	private boolean isRenewMode = false;
	/**
	 * ANDROID_ID of this device, or "unknown" when empty. It is used for copying, sharing and the
	 * device match in handleActivateLicense.
	 */
	private String cachedDeviceId = "";
	/**
	 * Last admin remarks from a server sync, or empty. It is re-shown after verification results
	 * and added to the shared text.
	 */
	private String currentRemarks = "";

	// ─────────────────────────────────────────────────────────────────────────
	// Lifecycle
	// ─────────────────────────────────────────────────────────────────────────

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);

		db = AppDatabase.getInstance(this);
		userDao = db.userDao();


		// Bound apart from bindViews because setupListeners needs it; the early returns below skip
		// the other bindings.
		btnLogout = findViewById(R.id.btnProfileLogout);

		// ── Auth check ────────────────────────────────────────────────────────
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		String loggedInUserId = prefs.getString(KEY_LOGGED_IN_USER_ID, "");

		// Missing session: the screen closes before any view is bound, so none of the later
		// helpers may run.
		if(TextUtils.isEmpty(loggedInUserId)){
			toast("Please login first");
			finish();
			return;
		}

		// ── Toolbar ───────────────────────────────────────────────────────────
		Toolbar toolbar = findViewById( R.id.toolbar );
		toolbar.setTitle("eWork - License");

		// Back arrow closes the screen with no exit animation.
		toolbar.setNavigationOnClickListener(v -> {
			finish();
			overridePendingTransition(0, 0);
		});

		toolbar.inflateMenu( R.menu.license_menu );
		// Only the share item is handled; onToolbarMenuClick returns false for anything else.
		toolbar.setOnMenuItemClickListener( this::onToolbarMenuClick );

		// ── Load current user ─────────────────────────────────────────────────
		currentUser = userDao.getByUserId(loggedInUserId);
		// A user id in preferences with no matching row is treated like a logged-out state.
		if (currentUser == null) {
			toast("User not found. Please login again.");
			finish();
			return;
		}

		// Order matters: views must be bound before listeners and populate calls touch them. The
		// open-time check runs last because its callbacks write into every section.
		bindViews();
		setupListeners();
		populateUserInfo();
		populatePaymentDetails();
		syncAndVerifyLicenseOnOpen();
	}

	/**
	 * Picks a key source in this order: server result, local saved key, then free trial. Offline
	 * it skips the server and uses only the local key, or shows the trial-needs-internet dialog.
	 */
	private void syncAndVerifyLicenseOnOpen() {
		// If no internet, just fall back to locally saved license
		if (!NetworkUtils.isOnline(this)) {
			if (!TextUtils.isEmpty(currentUser.paymentLicense)) {
				etLicenseKey.setText(currentUser.paymentLicense);
				verifySavedLicense(currentUser.paymentLicense);
			} else {
				showTrialNetworkError();
			}
			return;
		}

		// The button is disabled with "Please wait..." until a callback runs.
		showLoading(true);
		// Reset throttle so this call always hits server
		LicenseSyncHelper.resetThrottle();

		LicenseSyncHelper.syncFromServer(this, /* force= */ true,
				new LicenseSyncHelper.SyncCallback() {
					@Override
					public void onSynced(String licenseKey, String remarks,
										 boolean firstLoad) {
						// Loading is cleared before verification so that the button text set later
						// by showStatusCard or the error helpers is not overwritten.
						showLoading(false);

						// Show admin remarks if present
						currentRemarks = remarks != null ? remarks : "";
						showRemarks(currentRemarks);

						// Refresh our local reference from DB
						currentUser = userDao.getByUserId(currentUser.userId);

						// A server key wins over the locally saved one, even if they differ.
						if (!TextUtils.isEmpty(licenseKey)) {
							// Admin pushed a license — fill in and auto-verify
							etLicenseKey.setText(licenseKey);
							verifySavedLicense(licenseKey);
						} else if (currentUser != null
								&& !TextUtils.isEmpty(currentUser.paymentLicense)) {
							// Server returned null but we have a locally saved key
							etLicenseKey.setText(currentUser.paymentLicense);
							verifySavedLicense(currentUser.paymentLicense);
						} else {
							// No license anywhere — try free trial
							tryAutoTrial();
						}
					}

					@Override
					public void onError(String error) {
						showLoading(false);
						// Sync failure is logged only. The user sees the result of the local key
						// check or the trial attempt instead.
						Log.e(TAG, "License sync failed: " + error);
						// Fall back to local DB
						if (!TextUtils.isEmpty(currentUser.paymentLicense)) {
							etLicenseKey.setText(currentUser.paymentLicense);
							verifySavedLicense(currentUser.paymentLicense);
						} else {
							// No local license — try free trial
							tryAutoTrial();
						}
					}
				});
	}

	/**
	 * Empty or null remarks hide the card; a missing card or text view is simply skipped.
	 */
	private void showRemarks(String remarks) {
		if (TextUtils.isEmpty(remarks)) {
			if (cardRemarks != null) cardRemarks.setVisibility(View.GONE);
		} else {
			if (cardRemarks != null && tvRemarksCard != null) {
				tvRemarksCard.setText(remarks);
				cardRemarks.setVisibility(View.VISIBLE);
			}
		}
	}



	/**
	 * Requests a server trial for accounts created within the last five days. The resulting key
	 * goes through verifySavedLicense like any other, and the error text picks among sync,
	 * expired, network and generic branches.
	 */
	private void tryAutoTrial() {
		long createdAt = currentUser.createdAt;
		// Whole days since account creation, using integer division that truncates. Created 5 days
		// 23 hours ago gives 5, which still passes the check below; 6 days gives 6, which is
		// refused.
		long elapsedDays = (System.currentTimeMillis() - createdAt) / (1000L * 60 * 60 * 24);

		if (elapsedDays > 5) {
			showTrialNotAvailable("Trial period expired");
			return;
		}

		if (!NetworkUtils.isOnline(this)) {
			showTrialNetworkError();
			return;
		}

		// 1️⃣ Get device ID
		String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// Same "unknown" fallback as populateUserInfo, so the trial is requested with the same id
		// shown on screen.
		if (TextUtils.isEmpty(androidId)) androidId = "unknown";
		String deviceId = androidId;

		// 2️⃣ Show loading
		showLoading(true);
		tilLicenseKey.setError(null);

		// 3️⃣ Request trial from TrialLicenseClient
		TrialLicenseClient.requestTrial(currentUser.userId, deviceId, 5,
				new TrialLicenseClient.Callback() {
					@Override
					public void onSuccess(JSONObject response) {
						showLoading(false);
						try {
							// A response without license_key throws here and ends in the
							// parse-failure branch.
							String licenseKey = response.getString("license_key");
							etLicenseKey.setText(licenseKey);
							verifySavedLicense(licenseKey);
							// The toast comes right after verification starts, so it can appear
							// before the verify result.
							toast("🎁 5-day free trial activated!");
						} catch (Exception e) {
							showTrialNotAvailable("Failed to parse trial license");
						}
					}

					@Override
					public void onError(String error) {
						showLoading(false);
						// The branches below are chosen by substring of the lowercased server or
						// client error text, so a change to that wording changes which branch
						// runs.
						String errorLower = error.toLowerCase();

						// ✅ License already exists on server:
						// sync + verify again so fields are auto-filled
						// the same way the rest of this screen works.
						if (errorLower.contains("already has")) {
							// A trial refusal because a license already exists triggers a forced
							// sync, so the existing key is filled in and verified.
							toast("License found on server — syncing...");

							LicenseSyncHelper.resetThrottle();
							LicenseSyncHelper.syncFromServer(
									LicenseActivity.this, true,
									new LicenseSyncHelper.SyncCallback() {
										@Override
										public void onSynced(String licenseKey,
															 String remarks,
															 boolean firstLoad) {
											currentRemarks = remarks != null ? remarks : "";
											showRemarks(currentRemarks);

											if (!TextUtils.isEmpty(licenseKey)) {
												// Fill field + auto-verify — same as syncAndVerifyLicenseOnOpen()
												etLicenseKey.setText(licenseKey);
												verifySavedLicense(licenseKey);
											} else {
												// The server claimed a license exists but the sync
												// returned none; the screen falls back to manual
												// entry.
												showTrialNotAvailable("No license on server");
											}
										}

										@Override
										public void onError(String err) {
											showTrialNotAvailable(err);
										}
									});
						}
						// ❌ Trial expired
						else if (errorLower.contains("expired") || errorLower.contains("too old")) {
							showTrialNotAvailable("Trial period expired");
						}
						// ❌ Network-specific failure
						else if (isNetworkError(error)) {
							showTrialNetworkError();
						}
						// ❌ Other server-side failure
						else {
							showTrialNotAvailable(error);
						}
					}
				});
	}

	/**
	 * Resets the screen to manual entry: status card hidden, key field and activate button
	 * enabled, generate button shown. The reason is only logged.
	 */
	private void showTrialNotAvailable(String reason) {
		// Hide any auto trial UI
		cardLicenseStatus.setVisibility(View.GONE);

		// Reset activate button
		btnActivate.setText("Activate License");
		btnActivate.setEnabled(true);
		etLicenseKey.setEnabled(true);

		// Clear any error
		tilLicenseKey.setError(null);

		// Show generate button if hidden
		if (btnGenerateLicense != null) {
			btnGenerateLicense.setVisibility(View.VISIBLE);
		}

		Log.d("LicenseActivity", "Trial not available: " + reason);
	}

	/**
	 * Same reset as showTrialNotAvailable, plus a dialog. Retry calls tryAutoTrial again, which
	 * re-checks both the five-day limit and connectivity.
	 */
	private void showTrialNetworkError() {
		// Hide any stale status card
		cardLicenseStatus.setVisibility(View.GONE);

		// Reset activate button so user can retry or enter key manually
		btnActivate.setText("Activate License");
		btnActivate.setEnabled(true);
		etLicenseKey.setEnabled(true);

		// Show generate button
		if (btnGenerateLicense != null) {
			btnGenerateLicense.setVisibility(View.VISIBLE);
		}

		// Explain to user why trial failed
		new AlertDialog.Builder(this)
				.setTitle("Trial Requires Internet")
				.setMessage(
						"A free 5-day trial is available for new accounts, " +
								"but internet is required to activate it.\n\n" +
								"Please connect to the internet and try again.\n\n" +
								"Or tap 'Generate New License' to request a paid license."
				)
				.setPositiveButton("Retry", (dialog, which) -> tryAutoTrial())
				.setNegativeButton("Enter Key Manually", (dialog, which) -> {
					etLicenseKey.setEnabled(true);
					etLicenseKey.requestFocus();
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	// ─────────────────────────────────────────────────────────────────────────
	// View binding
	// ─────────────────────────────────────────────────────────────────────────

	private void bindViews() {
		tilLicenseKey = findViewById( R.id.tilLicenseKey );
		etLicenseKey = findViewById( R.id.etLicenseKey );
		btnActivate = findViewById( R.id.btnActivate );
		btnRenew = findViewById( R.id.btnRenew );

		btnCopyJazzCash = findViewById( R.id.btnCopyJazzCash );
		btnGenerateLicense = findViewById( R.id.btnGenerateLicense );
		tvJazzCashNumber = findViewById( R.id.tvJazzCashNumber );
		tvJazzCashName = findViewById( R.id.tvJazzCashName );
		tvPrice = findViewById( R.id.tvPrice );
		tvEasyPaisaNumber = findViewById( R.id.tvEasyPaisaNumber );
		tvEasyPaisaName = findViewById( R.id.tvEasyPaisaName );
		btnCopyEasyPaisa = findViewById( R.id.btnCopyEasyPaisa );
		cardRemarks = findViewById( R.id.cardRemarks );
		tvRemarksCard = findViewById( R.id.tvRemarksCard );

		cardLicenseStatus = findViewById( R.id.cardLicenseStatus );
		tvStatusBadge = findViewById( R.id.tvStatusBadge );
		tvDaysRemaining = findViewById( R.id.tvDaysRemaining );
		tvLicenseMessage = findViewById( R.id.tvLicenseMessage );
		pbLicenseProgress = findViewById( R.id.pbLicenseProgress );
		tvStartDate = findViewById( R.id.tvStartDate );
		tvEndDate = findViewById( R.id.tvEndDate );

		tvUserId = findViewById( R.id.tvUserId );
		tvDeviceId = findViewById( R.id.tvDeviceId );
		btnCopyUserId = findViewById( R.id.btnCopyUserId );
		btnCopyDeviceId = findViewById( R.id.btnCopyDeviceId );

		// Hide renew and generate buttons by default — shown only when relevant
		if (btnRenew != null) btnRenew.setVisibility(View.GONE);
		// The generate button stays hidden until a failure or no-license branch shows it.
		if (btnGenerateLicense != null) btnGenerateLicense.setVisibility(View.GONE);
		if (cardRemarks != null) cardRemarks.setVisibility(View.GONE);
	}

	/**
	 * Attaches click handlers. Copy handlers read the current text or field value at click time,
	 * not at setup time.
	 */
	private void setupListeners() {
		btnActivate.setOnClickListener(v -> handleActivateLicense());

		if (btnRenew != null) {
			btnRenew.setOnClickListener(v -> enterRenewMode());
		}

		if (btnGenerateLicense != null) {
			btnGenerateLicense.setOnClickListener(v -> handleGenerateNewLicense());
		}

		btnLogout.setOnClickListener(v -> handleLogout());

		btnCopyJazzCash.setOnClickListener(v ->
				copyToClipboard("JazzCash", tvJazzCashNumber.getText().toString()));

		if (btnCopyEasyPaisa != null) {
			btnCopyEasyPaisa.setOnClickListener(v ->
					copyToClipboard("Easypaisa", tvEasyPaisaNumber.getText().toString()));
		}

		btnCopyUserId.setOnClickListener(v ->
				copyToClipboard("User ID", currentUser.userId));

		// cachedDeviceId is filled by populateUserInfo, which onCreate runs after this, so a tap
		// always sees the resolved id.
		btnCopyDeviceId.setOnClickListener(v ->
				copyToClipboard("Device ID", cachedDeviceId));
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Generate New License Request
	// ─────────────────────────────────────────────────────────────────────────

	private void handleGenerateNewLicense() {
		if (!NetworkUtils.isOnline(this)) {
			showError("Internet required to request a license.");
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle("Generate New License")
				.setMessage(
						"Submit a license request to admin?\n\n" +
								"Admin will review and approve your request.\n" +
								"You'll need to sync after approval."
				)
				.setPositiveButton("Submit Request", (dialog, which) -> {
					showLoading(true);

					LicenseSyncHelper.requestLicense(this,
							new LicenseSyncHelper.RequestCallback() {
								@Override
								public void onSubmitted(int requestId) {
									showLoading(false);

									String msg;
									// A positive id means a new request was created. Any other
									// value is shown as an already pending request.
									if (requestId > 0) {
										msg = "✅ Request submitted (ID: " + requestId + ")\n\n" +
												"Admin will review and approve it.\n" +
												"After approval, reopen this screen to sync.";
									} else {
										msg = "✅ Request already pending.\n\n" +
												"Please wait for admin approval.";
									}

									new AlertDialog.Builder(LicenseActivity.this)
											.setTitle("Request Submitted")
											.setMessage(msg)
											.setPositiveButton("OK", null)
											.show();
								}

								@Override
								public void onError(String error) {
									showLoading(false);
									showError("Request failed: " + error);
								}
							});
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Populate content
	// ─────────────────────────────────────────────────────────────────────────

	private void populateUserInfo() {
		tvUserId.setText( currentUser.userId );

		cachedDeviceId = android.provider.Settings.Secure.getString(
				getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID
		);
		// Covers a null or empty ANDROID_ID; verifySavedLicense and tryAutoTrial apply the same
		// rule on their own.
		if (TextUtils.isEmpty( cachedDeviceId )) cachedDeviceId = "unknown";
		tvDeviceId.setText( cachedDeviceId );
	}


	/**
	 * Puts placeholders in the fields at once, then replaces them with fetched values or with "⚠️
	 * Unavailable" on error. Empty fetched fields show "N/A".
	 */
	private void populatePaymentDetails() {
		// Show loading state immediately
		tvJazzCashNumber.setText("Loading...");
		tvJazzCashName.setText("Loading...");
		tvEasyPaisaNumber.setText("Loading...");
		tvEasyPaisaName.setText("Loading...");
		tvPrice.setText("Loading...");

		PaymentDetailsHelper.fetch(this,
				new PaymentDetailsHelper.PaymentDetailsCallback() {
					@Override
					public void onSuccess(PaymentDetailsHelper.PaymentDetails details) {
						// JazzCash
						tvJazzCashNumber.setText(
								TextUtils.isEmpty(details.jazzCashNumber)
										? "N/A" : details.jazzCashNumber);
						tvJazzCashName.setText(
								TextUtils.isEmpty(details.jazzCashHolder)
										? "N/A" : details.jazzCashHolder);

						// EasyPaisa
						tvEasyPaisaNumber.setText(
								TextUtils.isEmpty(details.easyPaisaNumber)
										? "N/A" : details.easyPaisaNumber);
						tvEasyPaisaName.setText(
								TextUtils.isEmpty(details.easyPaisaHolder)
										? "N/A" : details.easyPaisaHolder);

						// Price
						if (!TextUtils.isEmpty(details.licensePrice)) {
							tvPrice.setText(details.licensePrice);
						} else {
							// An empty price from the server falls back to the same default text
							// used in onError.
							tvPrice.setText("Rs. 100/Month"); // fallback
						}

						Log.d("LicenseActivity", "Payment details loaded — " +
								"price: " + tvPrice.getText());
					}

					@Override
					public void onError(String error) {
						Log.e("LicenseActivity", "Payment details fetch failed: " + error);

						// On error show safe fallback values
						tvJazzCashNumber.setText("⚠️ Unavailable");
						tvJazzCashName.setText("⚠️ Unavailable");
						tvEasyPaisaNumber.setText("⚠️ Unavailable");
						tvEasyPaisaName.setText("⚠️ Unavailable");
						tvPrice.setText("Rs. 100/Month");

						Toast.makeText(LicenseActivity.this,
								"Could not load payment details. Check your internet.",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Toolbar
	// ─────────────────────────────────────────────────────────────────────────

	private boolean onToolbarMenuClick(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			shareLicenseInfo();
			return true;
		}
		return false;
	}

	/**
	 * Builds plain text for a share chooser. Name, email and remarks are added only when
	 * non-empty.
	 */
	private void shareLicenseInfo() {
		StringBuilder body = new StringBuilder();
		body.append("🔐 eWork - License Details\n\n");
		body.append("👤 USER DETAILS\n");
		body.append("• User ID: ").append( currentUser.userId ).append("\n");
		body.append("• Device ID: ").append( cachedDeviceId ).append("\n");

		if (!TextUtils.isEmpty( currentUser.name ))
			body.append("• Name: ").append( currentUser.name ).append("\n");
		if (!TextUtils.isEmpty( currentUser.email ))
			body.append("• Email: ").append( currentUser.email ).append("\n");

		if (!TextUtils.isEmpty( currentRemarks )) {
			body.append("\n📝 Admin Remarks:\n").append(currentRemarks).append("\n");
		}

		body.append("\n");

		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType("text/plain");
		intent.putExtra( Intent.EXTRA_SUBJECT, "eWork - License Activation Request" );
		intent.putExtra( Intent.EXTRA_TEXT, body.toString() );
		startActivity( Intent.createChooser(intent, "Share License Info") );
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Status card
	// ─────────────────────────────────────────────────────────────────────────

	private void showStatusCard(LicenseInfo info) {
		cardLicenseStatus.setVisibility( View.VISIBLE );
		tvStatusBadge.setText( info.getStatusBadgeText() );
		tvStatusBadge.setBackgroundResource( info.getStatusBadgeBgRes() );
		tvDaysRemaining.setText( info.getDaysRemainingText() );
		tvDaysRemaining.setTextColor( getColor( info.getStatusColorRes() ) );
		tvLicenseMessage.setText( info.getStatusMessage() );
		// The progress value and color come from LicenseInfo, so this method only copies them onto
		// the views.
		pbLicenseProgress.setProgress( info.getProgressPercent() );
		pbLicenseProgress.setProgressTintList(
				ColorStateList.valueOf( getColor( info.getStatusColorRes() ) ) );
		tvStartDate.setText( info.getFormattedStartDate() );
		tvEndDate.setText( info.getFormattedEndDate() );

		if (info.isExpired()) {
			btnRenew.setVisibility( View.VISIBLE );
			btnActivate.setText( "Re-Activate License" );
			btnActivate.setEnabled( true );
			etLicenseKey.setEnabled( true );
			tilLicenseKey.setError(
					"License expired on " + info.getFormattedEndDate() );
		} else {
			btnRenew.setVisibility( View.VISIBLE );
			btnActivate.setText( "Already Activated" );
			btnActivate.setEnabled( false );
			etLicenseKey.setEnabled( false );
			tilLicenseKey.setError( null );
		}
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Renew mode
	// ─────────────────────────────────────────────────────────────────────────

	private void enterRenewMode() {
		isRenewMode = true;
		etLicenseKey.setEnabled( true );
		etLicenseKey.setText("");
		etLicenseKey.requestFocus();
		tilLicenseKey.setError( null );
		btnActivate.setText( "Renew License" );
		btnActivate.setEnabled( true );
		if (btnRenew != null) btnRenew.setVisibility( View.GONE );
		toast("Enter your new license key and press Renew");
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Verify saved license
	// ─────────────────────────────────────────────────────────────────────────

	private void verifySavedLicense(String savedLicense) {
		String androidId = android.provider.Settings.Secure.getString(
				getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID
		);
		if (TextUtils.isEmpty( androidId )) androidId = "unknown";

		// The stored user device id takes precedence over the live ANDROID_ID.
		String localDeviceId = !TextUtils.isEmpty(currentUser.deviceId)
				? currentUser.deviceId : androidId;

		LicenseManager.verify(
				this,
				savedLicense,
				currentUser.userId,
				localDeviceId,
				new LicenseManager.LicenseCallback() {

					@Override
					public void onValid(LicenseCache.CachedLicense cached,
										boolean fromCache) {
						// isDecoded is set so LicenseInfo treats the copied cached fields as
						// filled in.
						LicenseInfo info = new LicenseInfo();
						info.startDate = cached.startDate;
						info.endDate = cached.endDate;
						info.deviceId = cached.deviceId;
						info.userId = cached.userId;
						info.isDecoded = true;

						showStatusCard(info);
						etLicenseKey.setText(savedLicense);
						tilLicenseKey.setError(null);

						if (btnGenerateLicense != null) {
							btnGenerateLicense.setVisibility(View.GONE);
						}

						// Persisting here means every path that reaches a valid result, whether
						// sync, trial or manual activation, stores the key locally.
						autoSaveLicenseIfNeeded(savedLicense);
						showRemarks(currentRemarks);
						toast("✅ License active until " + cached.formattedEnd);
					}

					@Override
					public void onInvalid(String reason, String detail) {
						// Only the exact reason "network_error" gets the retry dialog; every other
						// reason passes detail to the invalid state.
						if ("network_error".equals(reason)) {
							showNetworkErrorDialog();
						} else {
							showInvalidSavedLicense(detail);
						}
					}
				}
		);
	}

	/**
	 * Writes the key to the user row only when it differs after trimming. For example, a stored
	 * "ABC " and an incoming "ABC" compare equal, so nothing is written. The key is stored
	 * untrimmed, and the in-memory user is updated to match.
	 */
	private void autoSaveLicenseIfNeeded(String licenseKey) {
		if (TextUtils.isEmpty(licenseKey) || currentUser == null) return;

		try {
			String existing = currentUser.paymentLicense != null
					? currentUser.paymentLicense.trim() : "";
			String incoming = licenseKey.trim();
			if (incoming.equals(existing)) {
				Log.d(TAG, "License already saved — no change");
				return;
			}

			userDao.updatePaymentLicense(currentUser.userId, licenseKey);
			currentUser.paymentLicense = licenseKey;
			Log.d(TAG, "✅ License auto-saved to local DB");
		} catch (Exception e) {
			Log.e(TAG, "Auto-save failed: " + e.getMessage());
		}
	}

	/**
	 * Shown when a saved or entered key fails verification for a non-network reason; it leaves the
	 * field editable and offers the generate button.
	 */
	private void showInvalidSavedLicense(String reason) {
		Log.e(TAG, "Saved license invalid: " + reason);
		cardLicenseStatus.setVisibility( View.GONE );
		btnActivate.setText( "Re-Activate License" );
		btnActivate.setEnabled( true );
		etLicenseKey.setEnabled( true );
		tilLicenseKey.setError( "License invalid: " + reason );
		if (btnRenew != null) btnRenew.setVisibility( View.GONE );
		if (btnGenerateLicense != null) btnGenerateLicense.setVisibility( View.VISIBLE );
		showRemarks(currentRemarks);
		toast("⚠️ " + reason);
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Activate license
	// ─────────────────────────────────────────────────────────────────────────

	private void handleActivateLicense() {
		String licenseInput = etLicenseKey.getText() != null
				? etLicenseKey.getText().toString().trim().replaceAll("\\s", "") : "";
		tilLicenseKey.setError( null );

		if (TextUtils.isEmpty( licenseInput )) {
			showError("License Key Required\n\nPlease enter your license key to continue.");
			etLicenseKey.requestFocus();
			return;
		}

		// The length must be a multiple of 8: a 24-character key passes, while 20 characters is
		// rejected without a network call.
		if (licenseInput.length() % 8 != 0) {
			showError("Invalid License");
			return;
		}

		showLoading( true );
		final String license = licenseInput;

		LicenseApiClient.decodeLicense(licenseInput, new LicenseApiClient.Callback() {
			@Override
			public void onSuccess(JSONObject response) {
				showLoading( false );
				try {
					JSONObject data = response.getJSONObject("data");
					String serverDeviceId = data.getString("device_id");
					String serverUserId = data.getString("user_id");
					boolean isActive = data.optBoolean("is_active", false);
					boolean isExpired = data.optBoolean("is_expired", false);
					boolean isFuture = data.optBoolean("is_future", false);

					// Checks run in this order, so an expired key reports expiry even if it is
					// also inactive or belongs to another user.
					if (isExpired) {
						showError("License Expired\n\n"
								+ "• Expiry Date: " + data.getString("formatted_end")
								+ "\n• Please purchase a new license");
						return;
					}
					if (isFuture) {
						showError("License Not Yet Active\n\n"
								+ "• Start Date: " + data.getString("formatted_start"));
						return;
					}
					if (!isActive) { showError("Invalid License"); return; }
					if (!serverUserId.equals(currentUser.userId)) {
						showError("Invalid License");
						return;
					}
					// The device matches if it equals either this device's ANDROID_ID or the
					// device id stored on the user row, ignoring case.
					if (!serverDeviceId.equalsIgnoreCase(cachedDeviceId)
							&& !serverDeviceId.equalsIgnoreCase(currentUser.deviceId)) {
						showError("Invalid License");
						return;
					}

					// ✅ Valid — clear all caches
					LicenseCache.clear( LicenseActivity.this );
					LicenseCache.invalidate( LicenseActivity.this );

					toast("License activated successfully!");
					tilLicenseKey.setError(null);

					if (btnGenerateLicense != null) {
						btnGenerateLicense.setVisibility( View.GONE );
					}

					// The delay is posted on a Handler created on this thread, so verification
					// runs later on the main thread.
					new Handler().postDelayed(() ->
							verifySavedLicense(license), 500);

				} catch (Exception e) {
					showError("Parse error: " + e.getMessage());
				}
			}

			@Override
			public void onError(String error) {
				showLoading( false );
				if (isNetworkError(error)) {
					showNetworkErrorDialog();
				} else {
					showError(error);
				}
			}
		});
	}

	/**
	 * Decides by message text whether an error string comes from a failed connection. Matching is
	 * case-insensitive, and null counts as not a network error.
	 */
	private boolean isNetworkError(String error) {
		if (error == null) return false;
		String lower = error.toLowerCase();

		// Known connection-failure message patterns
		return lower.startsWith("network error")
				|| lower.contains("unable to resolve host")
				|| lower.contains("connection timed out")
				|| lower.contains("connection refused")
				|| lower.contains("failed to connect")
				|| lower.contains("no address associated")
				|| lower.contains("unreachable")
				|| lower.contains("secure connection failed");
	}

	/**
	 * Hides the status card, offers Retry and re-enables activation. Retry verifies the saved key
	 * if there is one, and otherwise re-runs the manual activation with whatever is in the field.
	 */
	private void showNetworkErrorDialog() {
		// Clear any field error so TIL doesn't show red border
		// when network dialog is showing
		tilLicenseKey.setError( null );

		// ✅ Hide the status card if it was previously shown
		cardLicenseStatus.setVisibility( View.GONE );

		new AlertDialog.Builder(this)
				.setTitle("No Internet Connection")
				.setMessage(
						"Unable to connect to server.\n\n" +
								"Please check:\n" +
								"• Your internet connection\n" +
								"• Try VPN if your network blocks this app\n" +
								"• Turn off airplane mode\n\n" +
								"You need to be online to verify your license.\n" +
								"Tap Retry to try again."
				)
				.setPositiveButton("Retry", (dialog, which) -> {
					if (!TextUtils.isEmpty( currentUser.paymentLicense )) {
						verifySavedLicense( currentUser.paymentLicense );
					} else {
						handleActivateLicense();
					}
				})
				.setNegativeButton("Cancel", null)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();

		// Keep activate button enabled so user can retry
		btnActivate.setEnabled( true );
		btnActivate.setText("Re-Activate License");

		// ✅ Show generate button as alternative action
		if (btnGenerateLicense != null) {
			btnGenerateLicense.setVisibility( View.VISIBLE );
		}
	}

	// ─────────────────────────────────────────────────────────────────────────
	// UI helpers
	// ─────────────────────────────────────────────────────────────────────────

	private void showLoading(boolean loading) {
		btnActivate.setEnabled( !loading );
		btnActivate.setText( loading ? "Please wait..." : "Activate License" );
		if (btnGenerateLicense != null) btnGenerateLicense.setEnabled( !loading );
	}

	/**
	 * Puts the first line of the message under the key field and the full message in a toast. For
	 * example, "License Expired\n\n• Expiry Date: ..." shows "License Expired" on the field. Null
	 * or empty input gives a generic field text.
	 */
	private void showError(String message) {
		String shortMessage = "License verification failed";
		if (message != null && !message.isEmpty()) {
			String[] parts = message.split("\n");
			if (parts.length > 0) shortMessage = parts[0];
		}
		tilLicenseKey.setError( shortMessage );
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		Log.e(TAG, "License error: " + message);
	}

	private void copyToClipboard(String label, String value) {
		android.content.ClipboardManager cm =
				(android.content.ClipboardManager)
						getSystemService(Context.CLIPBOARD_SERVICE);
		// A null value or a missing clipboard service returns silently, with no toast.
		if (cm == null || value == null) return;
		cm.setPrimaryClip(android.content.ClipData.newPlainText(label, value));
		toast(label + " copied!");
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Logout
	// ─────────────────────────────────────────────────────────────────────────

	private void handleLogout() {
		new AlertDialog.Builder(this)
				.setTitle("Logout")
				.setMessage("Are you sure you want to logout?")
				.setPositiveButton("Yes, Logout", (dialog, which) -> {
					getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().clear().apply();
					userDao.logoutAll();
					LicenseManager.clearCache( this );
					Intent intent = new Intent( this, SignUpLoginActivity.class );
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK );
					startActivity( intent );
					finish();
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Long-duration toast shared by all status messages on this screen.
	 */
	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
