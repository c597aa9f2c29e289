/*
 * A button click starts a background thread that downloads a PDF over HTTP into memory and writes
 * it to the download folder of external storage, named after the last segment of the URL. The
 * thread stores the file in pdfFile and asks openHandler to open it one second later. On the main
 * thread, openPdf wraps the file in a FileProvider content URI and sends an ACTION_VIEW intent for
 * a PDF viewer.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.alnotix.www.collectionsdataproject.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestPDFActivity extends AppCompatActivity {
    public Button openButton;
    /**
     * Set by the download thread before the delayed message is sent, and read by openPdf on the
     * main thread.
     */
    public File pdfFile;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_pdf);
        openButton = findViewById(R.id.btn);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click starts a new thread, because Android throws
                // NetworkOnMainThreadException for network calls on the main thread.
                new DownloadThread().start();
            }
        });

    }
    private void downloadPdf(){
        System.out.println("我点击了按钮");
        try {
            String url = "http://192.168.126.1:8080/collectionsData/resource/helpBook.pdf";
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)downloadUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Both the connect and read limits are 5000 ms; a timeout raises an IOException, which
            // is only printed.
            connection.setConnectTimeout(5*1000);
            connection.setReadTimeout(5*1000);
            connection.connect();
            int code = connection.getResponseCode();
            System.out.println("connection.getResponseCode()="+code);
            // Any response code other than 200 ends the method silently.
            if(code==HttpURLConnection.HTTP_OK){
                InputStream is = connection.getInputStream();
                int len = 0;
                // Reads one byte at a time; read returns 1 per byte and -1 at the end of the
                // stream, which stops the loop.
                byte[] b = new byte[1];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(baos);
                len = is.read(b);
                while(len>0){
                    bos.write(b);
                    len = is.read(b);
                }
                // Closing bos flushes its buffer into baos; without this, toByteArray below could
                // miss the last buffered bytes.
                bos.close();
                is.close();
                String path = Environment.getExternalStorageDirectory()+"/download/";
                // The last path segment becomes the file name, here "helpBook.pdf".
                String[] split = url.split("/");
                String name = split[split.length-1];
                path = path+name;
                System.out.println("name="+name);
                System.out.println("path="+path);

                File f = new File(path);
                // FileOutputStream creates the file or overwrites an existing one of the same
                // name.
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(baos.toByteArray());
                fos.close();
                connection.disconnect();
                System.out.println("下载完成");
                if(f.exists()){
                    System.out.println("打开");
                    pdfFile = f;
                    // openHandler was created on the main thread, so openPdf and startActivity run
                    // there after the 1000 ms delay.
                    openHandler.sendEmptyMessageDelayed(0,1000);
                }
            }
        }catch (IOException e){
            System.out.println(e.getMessage());
        }
    }
    private void openPdf(){
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // in one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri pdfUri = FileProvider.getUriForFile(this, "com.alnotix.www.collectionsdataproject.fileProvider", pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri,"application/pdf");
        // The read grant lets the receiving viewer open the content URI.
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(pdfIntent);
        }catch (ActivityNotFoundException e){
            System.out.println("打开失败");
        }
    }
    public Handler openHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    openPdf();
                    break;
            }
        }
    };
    public class DownloadThread extends Thread{
        @Override
        public void run() {
            super.run();
            // downloadPdf only catches IOException; other exceptions, such as a SecurityException
            // on storage, are caught here, so the thread ends without crashing the app.
            try {
                downloadPdf();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
