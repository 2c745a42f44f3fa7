/*
 * AQuery subclass that adds app-wide session handling to network calls. Both ajax overloads wrap
 * the caller's callback. A JSON reply whose result_code is -1 logs the user out: the token is
 * cleared, static user state is reset, the local database is emptied and the push alias is
 * removed. It then shows a dialog leading to LoginActivity instead of calling the caller back. Any
 * other reply is passed through unchanged. It also offers view selection and visibility helpers,
 * and RSA encryption with a public key read from the assets.
 */
package com.pelrinor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.drameto.snack.LoginActivity;
import com.drameto.snack.R;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.taker.ResourceTaker;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class PelrinorQuery extends AbstractAQuery<PelrinorQuery> {

	public PelrinorQuery(View root) {
		super(root);
	}

	public PelrinorQuery(Activity act) {
		super(act);
	}

	public PelrinorQuery(Activity act, View root) {
		super(act, root);
	}

	public PelrinorQuery(Context context) {
		super(context);
	}
	
	/**
	 * Used only by the URL-only ajax overload, so that repeated logout replies show one dialog at
	 * a time.
	 */
	private CustomPopupDialog loginErrorDialog;
	
	@Override
	public <K> PelrinorQuery ajax(String url, Class<K> type, final AjaxCallback<K> callback) {
		final String finalurl;
		// Example: "list?page=2" becomes "list?page=2&app=yy", while a URL that already contains
		// "?app=yy" is sent unchanged.
		if (!url.contains("?app=yy"))
			finalurl = url + "&app=yy";
		else
			finalurl = url;
		return super.ajax(finalurl, type, new AjaxCallback<K>() {
			@Override
			public void callback(String url, K object, AjaxStatus status) {
				try {
					// A JSONObject without result_code throws JSONException, which the catch
					// ignores, so the reply is still forwarded; null and non-JSON objects skip
					// this check.
					if (object instanceof JSONObject && ((JSONObject) object).getInt("result_code") == -1) {	// login not valid
						SharedPreferences.Editor editor = getContext().getSharedPreferences("DishCamera",
								Activity.MODE_PRIVATE).edit();
						// Storing null removes the auth_token preference.
						editor.putString("auth_token", null);
						editor.commit();
						ResourceTaker.userInfo = null;
						ResourceTaker.IS_LOGGED_OUT = true;
						DatabaseHelper db = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
						db.ClearAll();
						
		        		JPushInterface.setAlias(getContext(), null, new TagAliasCallback() {
							@Override
							public void gotResult(int code, String alias, Set<String> tags) {
							}
		        		});
		        		// While the earlier dialog is still showing, the logout steps above still
		        		// run, but no second dialog is shown and the caller is not called back.
		        		if (loginErrorDialog != null && loginErrorDialog.isShowing())
		        			return;
		        		// If error_msg is missing, getString throws and the catch swallows it; the
		        		// caller's callback then runs even though the session has already been
		        		// cleared.
		        		loginErrorDialog = new CustomPopupDialog(getContext())
		        				.setContent(((JSONObject) object).getString("error_msg"))
		        				.setFirstButton(R.string.ok, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getContext().startActivity(new Intent(getContext(), LoginActivity.class));
									}
		        				});
		        		loginErrorDialog.show();
						return;
					}
				} catch (JSONException e) {
				}
				// Reached for every reply that does not have a result_code of -1, including failed
				// statuses, so callers still check status themselves.
				callback.callback(url, object, status);
			}
		});
	}
	
	@Override
	public <K> PelrinorQuery ajax(String url, Map<String, ?> params,
			Class<K> type, final AjaxCallback<K> callback) {
		// Unlike the URL-only overload, this one sends the URL unchanged and builds a new dialog
		// for each logout reply.
		return super.ajax(url, params, type, new AjaxCallback<K>() {
			@Override
			public void callback(String url, K object, AjaxStatus status) {
				try {
					if (object instanceof JSONObject && ((JSONObject) object).getInt("result_code") == -1) {	// login not valid
						SharedPreferences.Editor editor = getContext().getSharedPreferences("DishCamera",
								Activity.MODE_PRIVATE).edit();
						editor.putString("auth_token", null);
						editor.commit();
						ResourceTaker.userInfo = null;
						ResourceTaker.IS_LOGGED_OUT = true;
						DatabaseHelper db = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
						db.ClearAll();
						
		        		JPushInterface.setAlias(getContext(), null, new TagAliasCallback() {
							@Override
							public void gotResult(int code, String alias, Set<String> tags) {
							}
		        		});
		        		CustomPopupDialog dialog = new CustomPopupDialog(getContext())
		        				.setContent(((JSONObject) object).getString("error_msg"))
		        				.setFirstButton(R.string.ok, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getContext().startActivity(new Intent(getContext(), LoginActivity.class));
									}
		        				});
		        		dialog.show();
						return;
					}
				} catch (JSONException e) {
				}
				callback.callback(url, object, status);
			}
		});
	}
	
	@Override
	public PelrinorQuery image(String url, ImageOptions options) {
		// Any URL containing "sina" gets round set to 90. This writes into the caller's
		// ImageOptions object, so later uses of the same options see the change too.
		if (url.contains("sina")) {
			options.round = 90;
		}
		return super.image(url, options);
	}
	
	public PelrinorQuery selected(boolean selected) {
		getView().setSelected(selected);
		return this;
	}
	
	public boolean getSelected() {
		return getView().isSelected();
	}
	
	public int getVisibility() {
		return getView().getVisibility();
	}
	
	/**
	 * Encrypts the platform-default bytes of content with the public key in the id_rsa.pub asset.
	 * Any failure, from a missing asset to input too long for the key, makes it return null.
	 */
	public byte[] rsaEncode(String content) {
        try {
            Log.i(getClass().getName(), "start rsa");
            Cipher cipher = Cipher.getInstance("RSA");
            
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey("id_rsa.pub"));
            Log.i(getClass().getName(), "finish rsa");
            return cipher.doFinal(content.getBytes());
        } catch (Exception e) {
        }
        return null;
    }
	
	private PublicKey getPublicKey(String name) throws Exception {   
        // The asset is first copied to the cache file rsa_file so its length is known; the whole
        // file is then read as an X.509 encoded key.
        File keyFile = createFileFromInputStream(getContext().getAssets().open(name));  
        InputStream in = new FileInputStream(keyFile);
        
        DataInputStream dis = new DataInputStream(in);
        byte[] keyBytes = new byte[(int)keyFile.length()];
        dis.readFully(keyBytes);
        dis.close(); 
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
      }
	
	private File createFileFromInputStream(InputStream inputStream) { 
         
        try{   
           // Overwrites the same cache file on every call and returns null on any IOException.
           File f = new File(getContext().getCacheDir(), "rsa_file");   
           OutputStream outputStream = new FileOutputStream(f);   
           byte buffer[] = new byte[1024];   
           int length = 0;        
           while((length = inputStream.read(buffer)) > 0) {   
              outputStream.write(buffer,0,length);   
           }         
           outputStream.close();   
           inputStream.close();         
           return f;   
        }catch (IOException e) {}   
        return null;   
      } 

}
