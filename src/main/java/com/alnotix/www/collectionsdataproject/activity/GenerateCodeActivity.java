/*
 * Builds a QR code bitmap from the typed text, using the colors chosen in two spinners and an
 * optional logo and background image picked from the gallery, then shows it in a ShareDialog and
 * offers to save or share it. The text box is prefilled from the launching intent when it carries
 * an address. Spinner listeners keep foreColor and backColor current, and gallery picks fill
 * logoBitmap or blackBitmap. generateQrCode reads all four and stores the result in qrBitmap,
 * which the save/share dialog later hands on. Before a pick starts, pickTarget is set so that the
 * result path (onActivityResult, then a URI resolver, then loadImageFromPath) knows which field
 * and preview to fill.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;

import app.collection.ImageSaver;
import app.collection.QrCodeHelper;
import app.collection.ShareDialog;

import java.io.File;
import java.io.IOException;

public class GenerateCodeActivity extends BaseActivity implements View.OnClickListener{

	public ImageView imgBackCode,pictureLogo,pictureBlack;
	public EditText etContent;
	public Button btnGenerate;
	public TextView tvSaveUrl;
	
	public Spinner spColorBlack,spColorWhite;
	public String content;
	
	public Bitmap qrBitmap;
	public Bitmap logoBitmap,blackBitmap;
	
	/**
	 * qrWidth and qrHeight are reassigned on every generate. foreColor and backColor stay 0 until
	 * a spinner listener assigns them.
	 */
	public int qrWidth,qrHeight,foreColor,backColor;
	
	/**
	 * Assigned only in openCamera and read back when a REQUEST_CAMERA result arrives, so it must
	 * survive between those two calls.
	 */
	public Uri imageUri;
	//判断是选择logo还是二维码背景
	public int pickTarget;
	//request code for request camera
	public static final int REQUEST_CAMERA = 1;
	//request code for request gallery
	public static final int REQUEST_GALLERY = 2;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generate_code);
		
		initView();
		setSpinnerData();
	    // Runs after initView because it writes into etContent, which is null until findViewById
	    // has run.
	    initIntentData();
	}
	/**
	 * 获取意图里的内容
	 */
	private void initIntentData() {
		String ipAddress = getIpAddress();
		if (!TextUtils.isEmpty(ipAddress)) {
			// 设置内容
			etContent.setText(ipAddress);
		}
	}
	
	private String getIpAddress() {
		// The extra key must match, spelling included, the key the launching screen uses. A
		// missing key yields null, which initIntentData skips.
		return getIntent().getStringExtra("ipAdrress");
	}
	
	private void initView(){
		imgBackCode = (ImageView) findViewById(R.id.img_back_code);
		etContent = (EditText) findViewById(R.id.et_content);
		btnGenerate = (Button) findViewById(R.id.btn_generate);
		tvSaveUrl = (TextView) findViewById(R.id.tv_save_url_qrcode);
		//logo图片
		pictureLogo= findViewById(R.id.picture_logo);
		//二维码背景按钮
		pictureBlack = findViewById(R.id.picture_black);
		//前景色
		spColorBlack = findViewById(R.id.sp_color_black);
		//背景色
		spColorWhite = findViewById(R.id.sp_color_white);
		
		imgBackCode.setOnClickListener(this);
		btnGenerate.setOnClickListener(this);
		pictureLogo.setOnClickListener(this);
		pictureBlack.setOnClickListener(this);
		tvSaveUrl.setOnClickListener(this);		
	}
	
	private void setSpinnerData(){
		//前景色
		spColorBlack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The label is looked up by the selected position, so the order of the string
				// array decides which color each row gives. Labels are compared with fixed names,
				// and any label that matches none falls back to black.
				String strColor = getResources().getStringArray(R.array.spinarr_color_black)[position];
				if (strColor.equals("黑色")) {
					foreColor = Color.BLACK;
				} else if (strColor.equals("白色")){
					foreColor = Color.WHITE;
				} else if (strColor.equals("蓝色")){
					foreColor = Color.BLUE;
				} else if (strColor.equals("绿色")){
					foreColor = Color.GREEN;
				} else if (strColor.equals("黄色")){
					foreColor = Color.YELLOW;
				} else if (strColor.equals("红色")){
					foreColor = Color.RED;
				} else if (strColor.equals("紫色")){
					foreColor = Color.parseColor("#9370DB");
				} else if (strColor.equals("粉红色")){
					foreColor = Color.parseColor("#ffc0cb");
				} else if (strColor.equals("薄荷色")){
					foreColor = Color.parseColor("#BDFCC9");
				} else {
					foreColor = Color.BLACK;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {	
			}
		});
		
		//背景色
		spColorWhite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The background spinner maps labels to colors the same way, using its own array,
				// but falls back to white instead of black.
				String strColor = getResources().getStringArray(R.array.spinarr_color_white)[position];
				if (strColor.equals("黑色")) {
					backColor = Color.BLACK;
				} else if (strColor.equals("白色")){
					backColor = Color.WHITE;
				} else if (strColor.equals("蓝色")){
					backColor = Color.BLUE;
				} else if (strColor.equals("绿色")){
					backColor = Color.GREEN;
				} else if (strColor.equals("黄色")){
					backColor = Color.YELLOW;
				} else if (strColor.equals("红色")){
					backColor = Color.RED;
				} else if (strColor.equals("紫色")){
					backColor = Color.parseColor("#9370DB");
				} else if (strColor.equals("粉红色")){
					backColor = Color.parseColor("#ffc0cb");
				} else if (strColor.equals("薄荷色")){
					backColor = Color.parseColor("#BDFCC9");
				}  else {
					backColor = Color.WHITE;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {	
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back_code:
			finish();
			break;
		case R.id.btn_generate:
			generateQrCode();
			break;
		case R.id.tv_save_url_qrcode:
			showSaveOrShareDialog();
			break;
		case R.id.picture_logo:
			// 0 marks a logo pick and 1 marks a background pick. The result handlers compare
			// against these same values, so any new target needs a new value there too.
			pickTarget = 0;
			showPickImageDialog();
			break;
		case R.id.picture_black:
			pickTarget = 1;
			showPickImageDialog();
			break;
		default:
			break;
		}
	}
	
	/** 弹出提示框(存储、分享) */
	private void showSaveOrShareDialog() {
		AlertDialog.Builder builder =new AlertDialog.Builder(this);
		// Not cancelable, so only a list choice or the cancel button closes the dialog.
		builder.setCancelable(false);
		builder.setTitle("选择")
		       .setSingleChoiceItems(new String[] {"存储至手机","分享"}, -1,
		        	   new DialogInterface.OnClickListener() {

			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	 // Index 0 saves and index 1 shares, in the order of the item array
			            	 // above. Either way the dialog is dismissed afterwards, so one tap
			            	 // performs exactly one action.
			            	 switch (which) {
							case 0:
								saveBitmap(qrBitmap);
								break;
							case 1:
								shareBitmap(qrBitmap);
								break;
							default:
								break;
							} 
			                dialog.dismiss();   //dismiss:消失的意思   which:哪一个
			            }
			        })
			       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		builder.create();
		builder.show();
	}
	/**
	 * Show choose image dialog
	 */
	private void showPickImageDialog() {
		AlertDialog.Builder builder =new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("选择图片")
		       .setSingleChoiceItems(new String[] {"从相册选择"}, -1,
		        	   new DialogInterface.OnClickListener() {

			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	 switch (which) {
							case 0:
								pickFromAlbum();
								break;
							default:
								break;
							} 
			                dialog.dismiss();   //dismiss:消失的意思   which:哪一个
			            }
			        })
			       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		builder.create();
		builder.show();
	}
	
	private void pickFromAlbum() {
		//apply for permission when runtime for android 6.0 and above
	    if(ContextCompat.checkSelfPermission(this, PICTURE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
	   		// Request code 1 must match case 1 in onRequestPermissionsResult, which opens the
	   		// gallery once the permission is granted.
	   		ActivityCompat.requestPermissions(this, new String[] {PICTURE_PERMISSION}, 1);
	    } else {
	    	openGallery();
	    }
	}
	
	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Restricting the type to images means the returned URI points at an image, which
		// onActivityResult then resolves to a file path under REQUEST_GALLERY.
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GALLERY);
	}
	
	private void openCamera() {
		//create a file to store photo
		File outputImage = new File(getExternalCacheDir(), "output_image.jpg");
		try {
			//if file exists, delete it
			if (outputImage.exists()) {
				outputImage.delete();
			}
			//create new file
			outputImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//android 7.0 and above
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			imageUri=Uri.fromFile(outputImage);
		} else {
			imageUri=FileProvider.getUriForFile(this, "com.example.xch.generateqrcode.fileprovider", outputImage);
		}
		//open camera
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
	private void generateQrCode(){
		content=etContent.getText().toString();
		// Every code is rendered at a fixed 650 by 650 size, whatever the content length.
		qrWidth=650; qrHeight=650;
		if(content.length()>0){
			// logoBitmap and blackBitmap are passed as they stand and are null if nothing was
			// picked. 0.2f is the logo size argument. The resulting bitmap is kept in qrBitmap for
			// a later save or share.
			qrBitmap= QrCodeHelper.createQrBitmap(content,qrWidth,qrHeight,"UTF-8","H","1",foreColor,backColor,logoBitmap, 0.2f,blackBitmap);
			ShareDialog dialog = new ShareDialog(this);
			dialog.show(qrBitmap);
		}else{
			Toast.makeText(GenerateCodeActivity.this,"你没有输入二维码内容哟！",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Handle response from camera or gallery
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap;
		switch (requestCode) {
		case REQUEST_CAMERA:
			if (resultCode == RESULT_OK) {
				try {
					//decode the bitmap of file from the uri
					bitmap=BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
					if (pickTarget==0) {
						logoBitmap=bitmap;
						pictureLogo.setImageBitmap(bitmap);
					} else if (pickTarget==1) {
						blackBitmap=bitmap;
						pictureBlack.setImageBitmap(bitmap);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_GALLERY:
			if (resultCode == RESULT_OK) {
				//handle image after 4.4,because the system changed after version 4.4
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					loadImageFromDocument(data);
				} else {
					loadImageFromPick(data);
				}
			}
			break;
		default:
			break;
		}
	}
	//保存至本地
	private void saveBitmap(Bitmap bitmap){
		saveToAlbum(bitmap);
	}
	private void saveToAlbum(Bitmap bitmap) {
		// The file name comes from the current time in milliseconds, for example
		// qr_1700000000000.jpg, so repeated saves do not overwrite each other.
		String imageName = "qr_" + System.currentTimeMillis() + ".jpg";
		// The toast shown depends only on the boolean that ImageSaver returns.
		boolean saved = ImageSaver.saveToExternalFilesDir(this, bitmap, imageName);
		if (saved) {
			Toast.makeText(this, "图片已保存至本地", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "保存图片失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	
	//分享
	private void shareBitmap(Bitmap bitmap){
		shareImage(bitmap);
	}
	
	private void shareImage(Bitmap bitmap) {
		ShareDialog.shareBitmap(this, bitmap);
	}
	
	/**
	 * Handle request permission result
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// grantResults can be empty when the request is interrupted, so its length is checked
			// before index 0 is read.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openGallery();
			} else {
				Toast.makeText(this, "你拒绝了权限申请，可能无法打开相册哟", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * For SDK < 19(android 4.4)
	 * @param data
	 */
	private void loadImageFromPick(Intent data) {
		Uri uri = data.getData();
		// With a null selection, the URI itself is queried and the first row's DATA column is used
		// as the path.
		String imagePath = queryFilePath(uri, null);
		loadImageFromPath(imagePath);
	}
	
	private String queryFilePath(Uri uri, String selection) {
		String path = null;
        // The query can return null, for example when no provider handles the URI. In that case
        // path stays null and loadImageFromPath shows the failure toast.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            path = firstRowString(cursor, MediaStore.Images.Media.DATA);
        	// The cursor is closed after its value has been read, so the string has already been
        	// copied out by then.
        	cursor.close();
        }
        return path;
	}
	
	/**
	 * For sdk >= 19(android 4.4)
	 * @param data
	 */
	@SuppressLint("NewApi")
	private void loadImageFromDocument(Intent data) {
		String imagePath = null;
		Uri uri = data.getData();
		if (DocumentsContract.isDocumentUri(this, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			// Media document ids have the form type:number. For "image:42", the part after the
			// colon gives the selection "_id=42" against the external images table.
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				//decode with media documents format
				String id = docId.split(":")[1];
				String selection = MediaStore.Images.Media._ID + "=" + id;
				imagePath = queryFilePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				//decode with downloads documents format
				//newer systems give ids such as "msf:12" or "raw:/path": those are read from the document itself
				Uri downloadUri = TextUtils.isDigitsOnly(docId) ? ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId)) : uri;
				imagePath = queryFilePath(downloadUri, null);
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			//directly decode with uri
			imagePath = queryFilePath(uri, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			// A file URI already carries the filesystem path, so no query is needed.
			imagePath = uri.getPath();
		}
		// If no branch matched, for example a document URI from another authority, imagePath stays
		// null and the failure toast is shown.
		loadImageFromPath(imagePath);
	}
	/**
	 * Load image from file path
	 * @param imagePath the image path that want to load the image
	 */
	private void loadImageFromPath(String imagePath) {
		if (imagePath != null) {
			// decodeFile can return null for a file that is not an image. That null is still
			// stored, and it clears the preview.
			Bitmap bitmap= BitmapFactory.decodeFile(imagePath);
			if (pickTarget==0) {
				logoBitmap=bitmap;
				pictureLogo.setImageBitmap(logoBitmap);
			} else if (pickTarget==1) {
				blackBitmap=bitmap;
				pictureBlack.setImageBitmap(blackBitmap);
			}
		} else {
			Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
		}
	}
}
