/*
 * Runs a photo flow with no content view of its own, reports the outcome to a static
 * IPickPhotoResult listener, and then finishes. Depending on the static getPhotoFromCamera flag,
 * it opens the camera or a gallery picker. A background task writes the returned bitmap to a JPEG
 * file, and that file is handed to the first activity that answers the crop intent. The cropped
 * result is saved again and its path is passed to onPickPhotoSuccess. Failure paths call
 * onPickPhotoFail with a message and finish, so callers must set both static fields before
 * starting the activity.
 */
package com.library.pickphoto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

public class PickPhotoActivity extends Activity{

	/**
	 * Values for SaveImageToMemoryTask.action. After the save, 100 sends the file on to the crop
	 * tool and 101 returns its path to the listener.
	 */
	final static int ACTION_CROP_PHOTO = 100;
	final static int ACTION_SAVE_AND_RETURN_PHOTO = 101;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * step returned.
	 */
	private final int CODE_PICK_GALLERY_PHOTO = 10000;
	private final int CODE_TAKE_CAMERA_PHOTO = 10001;
	private final int CODE_CROP_PHOTO = 10002;

	/**
	 * Alphabet for getRandomString, which builds file names of "crop_" plus ten of these
	 * characters plus ".jpg".
	 */
	private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
	
	/**
	 * Static, so the choice holds across launches until changed. True, the default, takes a camera
	 * photo and false picks from the gallery.
	 */
	public static boolean getPhotoFromCamera = true;
	/**
	 * Receives the single success or failure result, and every result path calls it directly, so
	 * it must be set before this activity starts.
	 */
	public static IPickPhotoResult iPickPhotoListener;	
	
	DisplayMetrics metrics;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Filled before any result can arrive, because doCropPhoto derives the crop output size
	    // from it.
	    metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	    
	    if(getPhotoFromCamera){
	    	doTakePhoto();
	    }else{
	    	doPickPhoto();
	    }
	}
	
	public void doPickPhoto(){
        // The chosen item's URI comes back through data.getData() under CODE_PICK_GALLERY_PHOTO.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT,  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, CODE_PICK_GALLERY_PHOTO);
    }
	
	 public void doTakePhoto() {

        // No output URI is given, so the camera app returns the picture as a bitmap in the "data"
        // extra.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);        
        startActivityForResult(cameraIntent, CODE_TAKE_CAMERA_PHOTO);
    }

	 /**
	  * Sends the platform crop intent explicitly to the first activity that resolves it. If none
	  * resolves, it reports failure and finishes.
	  */
	 public void doCropPhoto(String pictureFile){
	    	
		 	Uri imageCaptureUri = Uri.fromFile(new File(pictureFile));
	        Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setType("image/*");

	        List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

	        int size = list.size();
	         
	        if (size == 0) {
	        	iPickPhotoListener.onPickPhotoFail("doCropPhoto - Device has not Crop tool");
	    	    finish();	    	    
	        } else {
	        	
	        	int width = metrics.widthPixels;
	            int height = metrics.heightPixels;
	            // The output is square, with a side equal to the smaller of 256 and half the
	            // shorter screen side. A 720x1280 screen gives min(256, 360) = 256, and a 400x800
	            // screen gives 200.
	            int standard_size = Math.min(width, height);
	                     	        
	            intent.setData(imageCaptureUri);
	            intent.putExtra("outputX", Math.min(256, standard_size / 2));
	            intent.putExtra("outputY", Math.min(256, standard_size / 2));
	            intent.putExtra("aspectX", 1);
	            intent.putExtra("aspectY", 1);
	            intent.putExtra("scale", true);
	            // Asks the crop tool to return the bitmap in the result extras, which
	            // savePhotoAndReturn reads.
	            intent.putExtra("return-data", true);
	            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

	            ResolveInfo res = list.get(0);
				intent.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name));
	            startActivityForResult(intent, CODE_CROP_PHOTO);
	        }
	    }
	 
	 /**
	  * Reports the saved crop path, or failure for a null path, and finishes the activity in both
	  * cases.
	  */
	 public void doReturnPhoto(String filePath){
		 if(filePath != null){
 	    	
  	    	iPickPhotoListener.onPickPhotoSuccess(filePath);

  	     }else{
  	    	iPickPhotoListener.onPickPhotoFail("Can not crop image");
	     }
  	    finish();
	 }
	 
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.d("PickPhotoActivity", "onActivityResult - requestCode = " + requestCode + ", resultCode = " + resultCode);
	    // Any result other than RESULT_OK, including a cancel, ends the flow with a failure.
	    // RESULT_OK with an unknown request code just finishes, with no callback.
	    if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == CODE_PICK_GALLERY_PHOTO) {
	            Uri uri = data.getData();
	            if (uri != null) {
	                Bitmap photo;
	                try {
	                    // Throwable is caught, so an OutOfMemoryError from decoding a large image
	                    // also lands in the failure path.
	                    photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
	                    SaveImageToMemoryTask saveImageTask = new SaveImageToMemoryTask();
	                    saveImageTask.execute(photo);
	                    
	                } catch (Throwable e) {
	                	e.printStackTrace();
	                	iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_PICK_GALLERY_PHOTO - IOException: " + e.getMessage());
	                	finish();
	                }                
	            } else {
	            	iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_PICK_GALLERY_PHOTO - can not pick photo: uri = null");
	            	finish();
	            }
	        } else if (requestCode == CODE_TAKE_CAMERA_PHOTO) {
	            // The bitmap is read from the "data" extra, with "_data" as a fallback key. With
	            // no extras at all, the image at getData() is loaded instead.
	            Bundle extras = data.getExtras();
	            if (extras != null) {
	                Bitmap photo = extras.getParcelable("data");
	                if (photo == null)
	                {
	                	photo = extras.getParcelable("_data");
	                }
	                
	                // The task keeps its default action, so the saved file goes on to the crop
	                // tool.
	                SaveImageToMemoryTask saveImageTask = new SaveImageToMemoryTask();
                    saveImageTask.execute(photo);
	            } else {
	                Uri uri = data.getData();
	                if (uri != null) {
	                    Bitmap photo;
	                    try {
	                        photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
	                        SaveImageToMemoryTask saveImageTask = new SaveImageToMemoryTask();
	                        saveImageTask.execute(photo);

	                    } catch (Throwable e) {
	                    	e.printStackTrace();
	                    	iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_TAKE_CAMERA_PHOTO - IOException: " + e.getMessage());
	                    	finish();
	                    }
	                } else {
	                	iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_TAKE_CAMERA_PHOTO - can not pick photo: uri = null");
	                	finish();
	                }
	            }
	        } else if (requestCode == CODE_CROP_PHOTO) {
	            savePhotoAndReturn(data);
	        }
	        else{
	            finish();	        	
	        }
	    } else {
	    	iPickPhotoListener.onPickPhotoFail("onActivityResult - user cancel action!");
	    	finish();
	    }
	}
	
	/**
	 * With extras present, the bitmap is saved under ACTION_SAVE_AND_RETURN_PHOTO so the task
	 * returns the path instead of cropping again. Without extras, the path of the result URI is
	 * reported directly and the activity finishes here.
	 */
	private void savePhotoAndReturn(Intent data){
		
		Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            if (photo == null)
            {
            	photo = extras.getParcelable("_data");
            }
            
            Log.e("AA","DLM");
            SaveImageToMemoryTask saveImageTask = new SaveImageToMemoryTask();
        	saveImageTask.setAction(ACTION_SAVE_AND_RETURN_PHOTO);
        	saveImageTask.execute(photo);
        } else {
            Uri uri = data.getData();
            if (uri != null) {
            	iPickPhotoListener.onPickPhotoSuccess(uri.getPath());
            } else {
            	iPickPhotoListener.onPickPhotoFail("onActivityResult:CODE_CROP_PHOTO - can not crop photo: uri = null");
            }
            finish();
        }	
	}
	
	/**
	 * Builds a string of the given length by drawing each character at random from
	 * ALLOWED_CHARACTERS.
	 */
	private static String getRandomString(final int sizeOfRandomString){
        
        Random random = new Random(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0; i<sizeOfRandomString; i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }
	 /**
	  * Paints the source through a shader as a circle of radius half its width, centred in the
	  * bitmap, and leaves the rest transparent. A 200x300 input gets radius 100 centred at (100,
	  * 150). The input is recycled, so callers must not use it afterwards.
	  */
	 static public Bitmap createCircleBipmap(Bitmap bitmap) {

	        Bitmap output;
	        output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

	        BitmapShader shader;
	        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

	        Paint paint = new Paint();
	        paint.setShader(shader);
	        paint.setAntiAlias(true);

	        Canvas c = new Canvas(output);
	        // Clears the new bitmap to fully transparent before the circle is drawn.
	        c.drawARGB(0, 0, 0, 0);
	        c.drawCircle(bitmap.getWidth() / 2,
	                bitmap.getHeight() / 2, bitmap.getWidth() / 2,
	                paint);

	        bitmap.recycle();
	        return output;
	    }
	 
	 /**
	  * Writes the first bitmap to a JPEG file off the main thread, then routes the path by action
	  * on the main thread. The action defaults to ACTION_CROP_PHOTO.
	  */
	 private class SaveImageToMemoryTask extends AsyncTask<Bitmap, Void, String> {
		 
		 private int action;
		 
		 public SaveImageToMemoryTask(){
			 action = ACTION_CROP_PHOTO;
		 }
		 
		 @Override
		 protected void onPostExecute(String filePath) {
			 super.onPostExecute(filePath);
			 
			 // A null or empty path means doInBackground failed, so the flow reports failure and
			 // finishes.
			 if(filePath != null && filePath.length() != 0){
				 if(action == ACTION_CROP_PHOTO){
					 doCropPhoto(filePath);
				 }
				 else if(action == ACTION_SAVE_AND_RETURN_PHOTO){
					 doReturnPhoto(filePath);
				 }
			 }else{
				 iPickPhotoListener.onPickPhotoFail("onPostExecute - filePath is null");
				 finish();
			 }
			 

		 }
     	
		 public void setAction(int action){
			 this.action = action;
		 }
		 
		 @Override
		 protected String doInBackground(Bitmap... bms) {
			
			 	try {
	                
			 		boolean existDir = false;
			 		// Files go in a folder named after the package under external storage. If that
			 		// folder neither exists nor can be created, they go directly in the external
			 		// storage root.
			 		File dir = new File(Environment.getExternalStorageDirectory()+File.separator + getApplicationContext().getPackageName());
					if (dir.exists()) {
						existDir = true;
						
					}else if(dir.mkdir()){
						existDir = true;
					}
					
	            	File externalFile;
	            	if(!existDir){
	            		externalFile = new File(Environment.getExternalStorageDirectory(), "crop_" + getRandomString(10)+".jpg");
	            	}
	            	else{
	            		externalFile = new File(Environment.getExternalStorageDirectory() + File.separator + getApplicationContext().getPackageName(), "crop_" + getRandomString(10)+".jpg");
	            	}
	            	// An existing file with the same random name is replaced.
	            	if (externalFile.exists())
	            	{
	                    externalFile.delete();
	            	}
	                externalFile.createNewFile();
	                FileOutputStream fos = new FileOutputStream(externalFile);
	                // Saved at JPEG quality 100. Any exception, including one from a null bitmap,
	                // is caught and yields null, which onPostExecute reports as a failure.
	                bms[0].compress(Bitmap.CompressFormat.JPEG, 100, fos);                
	                fos.close();
	                return externalFile.getAbsolutePath();
	            } catch (Throwable e) {
	            	e.printStackTrace();
	            }  
	            return null;           
		 }

	 }
}
