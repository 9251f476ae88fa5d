/*
 * Shows the signed-in customer's profile from SessionPrefs and opens other activities to edit
 * single fields or to browse related screens. When an edit returns, its value is written back into
 * both the view and the session. Tapping the avatar starts an oval crop. The cropped image is
 * compressed, Base64-encoded and posted, then a second request sends the file name and the avatar
 * is reloaded, all behind one non-cancelable progress dialog that the last callback dismisses.
 * Every click handler shares lastClickTime, so taps on any controls less than one second apart
 * count as one. Logout signs out, blanks and clears the session, then restarts the app.
 */
package app.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mikhaellopez.circularimageview.CircularImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.FileUtils;
import app.larissa.network.AuthorizedResultPoster;
import app.larissa.network.ProfileImageLoader;
import app.larissa.network.ResultMessageFetcher;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._alamat.Alamat;
import id.co.obnedor.www.larissaapp._favorite.Favorite;
import id.co.obnedor.www.larissaapp._login.AkunEdit;
import id.co.obnedor.www.larissaapp._login.KartuSaya;
import id.co.obnedor.www.larissaapp._pesanan.Pesanan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class AccountFragment extends Fragment {
	/**
	 * Inflated fresh on every onCreateView and returned as the fragment's view.
	 */
	public View rootView;
	/**
	 * Filled from the session in onCreateView and rewritten by onActivityResult when an edit
	 * screen returns its value.
	 */
	public TextView nameView, phoneView, emailView, birthDateView, customerIdView;
	/**
	 * cardView is made visible only when the session's customer id is exactly 13 characters.
	 * customerIdLayout is also the view that onHiddenChanged highlights.
	 */
	public View customerIdLayout, cardView;
	/**
	 * Created in onCreateView. It is both the source of every value shown and the store for every
	 * edited value.
	 */
	public SessionPrefs session;

	public CircularImageView profileImage;
	/**
	 * Shared by the whole upload chain: the poster, the fetcher and the loader all receive it, and
	 * whichever step ends the chain dismisses it.
	 */
	public AlertDialog progressDialog;
	/**
	 * Compresses to WEBP at quality 100 into memory, then Base64-encodes with DEFAULT flags, which
	 * wrap the output with line breaks. The bitmap must be non-null.
	 */
	public String encodeBitmapToBase64(Bitmap image) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.WEBP, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();

		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}
	/**
	 * Starts the sign-out and returns at once, because the completion listener does nothing with
	 * the outcome, so the caller never waits for it.
	 */
	public final void signOutFromGoogle() {
		AppHelper.getSignInClient()
			.signOut()
			.addOnCompleteListener(
				new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
					}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that carry an Intent update the profile, so an edit that returns no data
		// changes nothing. The crop branch below runs whether or not data is null.
		if (data != null) {
			// 5841 comes from the customerIdLayout click, and that edit returns both tgl_lahir and
			// a new id_customer.
			if (requestCode == 5841) {
				birthDateView.setText(data.getStringExtra("tgl_lahir"));
				customerIdView.setText(data.getStringExtra("id_customer"));
				session.putString("ID_CUST_VALUE", data.getStringExtra("id_customer"));
				session.putString("TGL_LAHIR_VALUE", data.getStringExtra("tgl_lahir"));
			} else if (requestCode == 2146) {
				phoneView.setText(data.getStringExtra("no_handphone"));
				session.putString("NO_HANPHONE_VALUE", data.getStringExtra("no_handphone"));
			} else if (requestCode == 7823) {
				nameView.setText(data.getStringExtra("nama"));
				session.putString("NAMA_CUST_VALUE", data.getStringExtra("nama"));
			} else if (requestCode == 8432) {
				emailView.setText(data.getStringExtra("email"));
				session.putString("EMAIL_VALUE", data.getStringExtra("email"));
			}
			// For 3460, name, phone and email are re-read from the session while birth date and id
			// come from the extras, and only when extra "proses" equals "ok".
			if (requestCode == 3460) {
				if (data != null && data.getStringExtra("proses").equals("ok")) {
					nameView.setText(session.getCustomerName());
					phoneView.setText(session.getPhoneNumber());
					emailView.setText(session.getEmail());
					birthDateView.setText(data.getStringExtra("tgl_lahir"));
					customerIdView.setText(data.getStringExtra("id_customer"));
				}
			}
			// Rechecked after any result that carries data, since a 5841 result may have stored a
			// 13-character id. cardView is only ever made visible here, never hidden.
			String customerId = session.getCustomerId();
			if (customerId.length() == 13) {
				cardView.setVisibility(View.VISIBLE);
			}
		}
		// 203: result of the crop activity
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			// Reads the crop outcome out of data for both the success branch and the error branch.
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				
				// The dialog cannot be cancelled. It is dismissed at the end of the upload
				// callback chain, right after the upload when the result is not "9", or when the
				// upload cannot start.
				progressDialog = AppHelper.showLoadingDialog(AppHelper.getMainActivity());
				progressDialog.setMessage("Please wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				try {
					File imgFile = new File(result.getUriFilePath(getActivity(), false));
					// compress the cropped image before it is encoded and uploaded
					id.zelory.compressor.Compressor imageCompressor = new id.zelory.compressor.Compressor(getActivity());
					// Limits the image to 200x200 WEBP, the same size the crop builder requests in
					// the profileImage click handler.
					imageCompressor.setMaxWidth(200);
					imageCompressor.setMaxHeight(200);
					imageCompressor.setQuality(100);
					imageCompressor.setCompressFormat(Bitmap.CompressFormat.WEBP);

					final Bitmap bitmap = imageCompressor.compressToBitmap(imgFile);
					final String imageEncoded = encodeBitmapToBase64(bitmap);
					final String fileName;

					// Picks the upload name. If the trimmed stored avatar name, after
					// removeExtension, is under 8 characters (a 6-character result, for example),
					// a fresh dash-free UUID of 32 hex characters is used. Otherwise the existing
					// base name is sent again.
					if (FileUtils.removeExtension(session.getLoginAvatar().trim()).length() < 8) {
						fileName = UUID.randomUUID().toString().replace("-","");
					} else {
						fileName = FileUtils.removeExtension(session.getLoginAvatar().trim());
					}
					final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
					// Sends the signed-in Firebase user's uid as "id_" alongside the Base64 image.
					final HashMap<String,String> params = new HashMap<String,String>();
					params.put("funcName", "updateImageProfileNew");
					params.put("filename", fileName);
					params.put("image", imageEncoded);  
					params.put("id_", user.getUid());
					JSONObject request = AppHelper.buildAndroRequest(params);
					// The poster gets the session API token and the progress dialog.
					AuthorizedResultPoster poster = new AuthorizedResultPoster(request.toString(), session.getApiToken(), null, progressDialog);
					poster.postWithToken(new AuthorizedResultPoster.ResultCallback(){
						@Override
						public void onResult(String result, String message){
							// Only the result "9" moves on to caching the bitmap, sending the file
							// name and reloading. A null result or any other value falls through
							// to the dismiss below.
							if(result != null) {
								if (result.equals("9")) {
									// Cached before the reload so that onImageLoaded can show it
									// from the session.
									session.setAvatarBitmap(bitmap);
									HashMap<String, String> fileNameParams = new HashMap<String, String>();
									fileNameParams.put("funcName", "updateImageProfileFileName");
									fileNameParams.put("filename", fileName);
									fileNameParams.put("id_", user.getUid());
									JSONObject fileNameRequest = AppHelper.buildAndroRequest(fileNameParams);
									ResultMessageFetcher fetcher = new ResultMessageFetcher(fileNameRequest.toString(), session.getApiToken(), null, progressDialog);
									fetcher.fetchMessage(new ResultMessageFetcher.MessageCallback() {
										@Override
										public void onMessage(String status, String message) {
											// The outcome of the file name call is not checked.
											// The reload runs either way, using the avatar name
											// just uploaded.
											ProfileImageLoader profileImageLoader = new ProfileImageLoader(getActivity(), fileName + ".webp", progressDialog);
											profileImageLoader.loadImage(
													new ProfileImageLoader.ImageCallback() {
														@Override
														public void onImageLoaded(String result) {
															// Stored without an extension. onCreateView appends
															// ".webp" to it on later loads.
															session.putString("LOGIN_AVATAR", fileName);
															profileImage.setImageBitmap(session.getAvatarBitmap());
															profileImage.refreshDrawableState();
															progressDialog.dismiss();
														}
													}
											);
										}
									});
									// Returns so that the shared dismiss below does not close the
									// dialog while the follow-up requests are still running.
									return;
								} else {
									if (result.equals("112")) {
										
									}
								}
							}
							progressDialog.dismiss();
						}
					});
				} catch (Exception ex) {
					// e.g. no signed-in user or an unreadable image: the dialog goes and the failure is shown
					progressDialog.dismiss();
					Toast.makeText(getActivity(), "Upload failed: " + ex, Toast.LENGTH_LONG).show();
				}
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) { 
				// 204: the crop activity reported an error
				Toast.makeText(getActivity(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * One timestamp shared by all click handlers in this fragment. elapsedRealtime is a monotonic
	 * clock, so changes to the wall clock do not affect the one-second window.
	 */
	public long lastClickTime = 0;
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// No view is cached, so each call rebuilds every listener and reloads the avatar from
		// scratch.
		rootView = inflater.inflate(R.layout.fragment_akun_new, container, false);
        session = new SessionPrefs(getActivity());
		View lyt_akun_pesanan = rootView.findViewById(R.id.lyt_akun_pesanan);
		lyt_akun_pesanan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// If one tap lands at 5000 ms, a tap at 5600 ms is 600 < 1000 and is ignored,
				// while a tap at 6100 ms is accepted and moves lastClickTime forward.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Intent i = new Intent(getActivity(), Pesanan.class);
				// 7711, 7705 and 7811 have no branch in onActivityResult. If these screens return
				// data, only the customer-id length recheck runs.
				startActivityForResult(i, 7711);
			}
		});
		View lyt_akun_alamat = rootView.findViewById(R.id.lyt_akun_alamat);
		lyt_akun_alamat.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Intent i = new Intent(getActivity(), Alamat.class);
				startActivityForResult(i, 7705);
			}
		});
		View lyt_akun_favorite = rootView.findViewById(R.id.lyt_akun_favorite);
		lyt_akun_favorite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Intent i = new Intent(getActivity(), Favorite.class);
				startActivityForResult(i, 7811);
			}
		});

        View lyt_akun_nohandphone = rootView.findViewById(R.id.lyt_akun_nohandphone);
        View lyt_akun_email = rootView.findViewById(R.id.lyt_akun_email);
		customerIdLayout = rootView.findViewById(R.id.lyt_akun_idcustomer);
		cardView = rootView.findViewById(R.id.lyt_akun_kartu_saya);
		String customerId = session.getCustomerId();
		// Same 13-character rule that onActivityResult and the cardView click apply.
		if (customerId.length() == 13) {
			cardView.setVisibility(View.VISIBLE);
		}
		
        View lyt_akun_password = rootView.findViewById(R.id.lyt_akun_password);
        phoneView = (TextView) rootView.findViewById(R.id.txt_akun_nohandphone);
        emailView = (TextView) rootView.findViewById(R.id.txt_akun_email);
        birthDateView = (TextView) rootView.findViewById(R.id.txt_akun_tgllahir);
        customerIdView = (TextView) rootView.findViewById(R.id.txt_akun_idcustomer);
        nameView = (TextView) rootView.findViewById(R.id.txt_akun_nama);
		nameView.setText(session.getCustomerName());
			
		// Captured once, when the view is created. The edit screen receives this snapshot, not any
		// newer name that onActivityResult later put into nameView. The phone, email and birth
		// date handlers below work the same way.
		final String name = nameView.getText().toString().trim();
		nameView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				final Intent i = new Intent(getActivity(), AkunEdit.class);
				i.putExtra("nama", name);
				i.putExtra("mode", "nama");
				startActivityForResult(i, 7823);
			}
		});
        phoneView.setText(session.getPhoneNumber());
        emailView.setText(session.getEmail());
        birthDateView.setText(session.getBirthDate());
        customerIdView.setText(session.getCustomerId());

		profileImage = (CircularImageView) rootView.findViewById(R.id.image_profile);
		profileImage.setImageResource(R.drawable.anonymous_profile);
		// Uses the main activity as the dialog's parent when AppHelper has one, and falls back to
		// this fragment's activity otherwise.
		Activity currentActivity = AppHelper.getMainActivity() != null ? AppHelper.getMainActivity() : getActivity();
		final AlertDialog dialog = AppHelper.showLoadingDialog(currentActivity);
		dialog.setMessage("Please wait...");
		dialog.setCancelable(false);
		dialog.show();
		// A trimmed stored name under 10 characters loads "default.jpg". Otherwise the name's base
		// gets ".webp" appended, so a stored 32-character UUID becomes that UUID plus ".webp".
		String iconName = (session.getLoginAvatar().trim().length() < 10) ? 
			"default.jpg" : 
			FileUtils.removeExtension(session.getLoginAvatar().trim()) + ".webp";
		ProfileImageLoader profileImageLoader = new ProfileImageLoader(getActivity(), iconName, dialog);
		profileImageLoader.loadImage(
			new ProfileImageLoader.ImageCallback() {
				@Override
				public void onImageLoaded(String result) {
					// Only "OK" replaces the anonymous placeholder set above. The dialog is
					// dismissed for any result.
					if (result.equals("OK")) {
						profileImage.setImageBitmap(session.getAvatarBitmap());
						profileImage.refreshDrawableState();
					}
					dialog.dismiss();
				}
			}
		);
        
		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				CropImage.ActivityBuilder builder = CropImage.activity();
				builder.setGuidelines(CropImageView.Guidelines.ON);
				builder.setActivityTitle("Browse Image");
				builder.setCropShape(CropImageView.CropShape.OVAL);
				builder.setCropMenuCropButtonTitle("Done");
				// RESIZE_EXACT forces the cropped output to exactly 200x200.
				builder.setRequestedSize(200, 200, CropImageView.RequestSizeOptions.RESIZE_EXACT);
				builder.setCropMenuCropButtonIcon(R.drawable.ic_crop);
				// Started with this fragment, so the result arrives in this fragment's
				// onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
				builder.start(getContext(), AccountFragment.this);
			}
		});
		final String phoneText = phoneView.getText().toString().trim();
		lyt_akun_nohandphone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Intent i = new Intent(getActivity(), AkunEdit.class);
				i.putExtra("no_handphone", phoneText);
				i.putExtra("mode", "no_handphone");
				startActivityForResult(i, 2146);
			}
		});
		final String emailText = emailView.getText().toString().trim();
		lyt_akun_email.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Intent i = new Intent(getActivity(), AkunEdit.class);
				i.putExtra("email", emailText);
				i.putExtra("mode", "email");
				startActivityForResult(i, 8432);
			}
		});
		final String birthDateText = birthDateView.getText().toString().trim();
		customerIdLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				String customerId = session.getCustomerId();
				// The tgl_lahir edit is offered only while the id is shorter than 13 characters.
				// Its 5841 result also brings back the new id.
				if (customerId.length() < 13){
					Intent i = new Intent(getActivity(), AkunEdit.class);
					i.putExtra("tgl_lahir", birthDateText);
					i.putExtra("mode", "tgl_lahir");
					startActivityForResult(i, 5841);
				}
			}
		});
		cardView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				String customerId = session.getCustomerId();
				// Rechecks the id length at click time, because the session may have changed since
				// the view was built.
				if (customerId.length() == 13){
					Intent i = new Intent(getActivity(), KartuSaya.class);
					startActivityForResult(i, 3819);
				}
			}
		});
        lyt_akun_password.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Intent i = new Intent(getActivity(), AkunEdit.class);
				i.putExtra("mode", "passwd");
				// 3104 has no matching branch in onActivityResult.
				startActivityForResult(i, 3104);
			}
        });
		
		rootView.findViewById(R.id.lyt_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				// Connectivity is checked before the confirmation dialog is shown. Without a
				// network, only a toast appears.
				if (!AppHelper.isNetworkAvailable(getActivity())) {
					Toast.makeText(getActivity(), "Error in connection.", Toast.LENGTH_SHORT).show();
				} else {
					final SweetAlertDialog confirmDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
					confirmDialog.setCanceledOnTouchOutside(false);
					confirmDialog.setTitleText("Konfirmasi");
					confirmDialog.setContentText("Logout ?");
					confirmDialog.setCancelText("Batal");
					confirmDialog.setConfirmText("Ya");
					confirmDialog.showCancelButton(true);
					confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog dialog) {
							final AppCompatDialog loadingDialog = AppHelper.showLoadingDialog(getActivity());
							try {
								String type = session.getLoginType();
								// Google sign-out is added only for login type "GOOGLE". It is
								// asynchronous, while the Firebase sign-out always runs.
								if (type.equals("GOOGLE")) {
									signOutFromGoogle();
								}
								FirebaseAuth.getInstance().signOut();
								// Two 100 ms pauses, 200 ms in total, block the click thread
								// before the session is cleared.
								Thread.sleep(100);
								Thread.sleep(100);
							} catch (Exception e) {
								
							} finally {
								// Runs in finally, so the session is blanked and cleared and the
								// app restarts even if a sign-out call throws.
								session.putBoolean("LOGIN_OK", false);
								session.putString("LOGIN_TYPE", "");
								session.putString("LOGIN_EMAIL", "");
								session.putString("LOGIN_ID_CUST", "");
								session.putString("ID_CUST_VALUE", "");
								session.putString("NAMA_CUST_VALUE", "");
								session.putString("LOGIN_PHONE_NUMBER", "");
								session.putString("EMAIL_VALUE", "");
								session.clearAll(getActivity());
								loadingDialog.dismiss();

								AppHelper.restartApp(AppHelper.getMainActivity());
							}
						}
					});
					confirmDialog.show();
				}
			}
		});
		return rootView;
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden && AppHelper.isReady()) {
			AppHelper.setReady(false);
			AppHelper.highlightView(customerIdLayout, getActivity());
		}
	}
}
