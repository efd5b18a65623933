/*
 * Sends JSON bodies from the web page to a fixed HTTPS endpoint on a two-thread pool. Each status
 * and body goes back to the page through window.viosNetworkResult with the request id. Every
 * failure is reported as status 503 with a generic error body. After close, new requests are
 * ignored and pending results are not delivered.
 */
package com.dallevex.activity;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OnlineTransport{
    private final MainActivity activity;private final WebView web;private final ExecutorService pool=Executors.newFixedThreadPool(2);private volatile boolean closed=false;
    OnlineTransport(MainActivity a,WebView w){activity=a;web=w;}
    void request(String id,String body){
        // The id must be 1–10 digits and the body at most 96000 chars. A call that breaks these
        // rules is dropped and the page gets no reply.
        if(closed||id==null||!id.matches("[0-9]{1,10}")||body==null||body.length()>96_000)return;
        pool.execute(()->{
            int status=503;String result="{\"error\":\"No se pudo conectar. Comprueba Internet.\"}";HttpsURLConnection c=null;
            try{c=(HttpsURLConnection)new URL("https://relay-service.example/api/actividad/relay").openConnection();c.setRequestMethod("POST");c.setConnectTimeout(12000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);c.setUseCaches(false);c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Cache-Control","no-store");
                // The response is capped at 100000 bytes and must parse as JSON. Going over the
                // cap or sending invalid JSON throws into the catch, which turns the reply into
                // the 503 error.
                byte[] bytes=body.getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(bytes.length);try(OutputStream os=c.getOutputStream()){os.write(bytes);}status=c.getResponseCode();InputStream is=(status>=200&&status<300)?c.getInputStream():c.getErrorStream();if(is!=null)try(InputStream in=is;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buf=new byte[4096];int n;while((n=in.read(buf))!=-1){if(out.size()+n>100_000)throw new IOException();out.write(buf,0,n);}result=out.toString("UTF-8");new JSONObject(result);}
            }catch(Exception e){status=503;result="{\"error\":\"No se pudo conectar. Comprueba Internet.\"}";}finally{if(c!=null)c.disconnect();}
            // JSONObject.quote turns both strings into JS string literals before they are put into
            // the script.
            int finalStatus=status;String finalResult=result;activity.runOnUiThread(()->{if(!closed)web.evaluateJavascript("window.viosNetworkResult&&window.viosNetworkResult("+JSONObject.quote(id)+","+finalStatus+","+JSONObject.quote(finalResult)+")",null);});
        });
    }
    void close(){closed=true;pool.shutdownNow();}
}
