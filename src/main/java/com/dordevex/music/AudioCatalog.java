/*
 * Runs catalog operations (search, related, playlist, channel, more, resolve, warm) inside a
 * hidden WebView script engine and delivers decoded results through callbacks on the main thread.
 * call posts each operation to the main looper, stores a Pending entry under a counter-based id
 * with a 40-second timeout, and evaluates window.dordevexRun once the engine has signalled ready
 * through the NativeAudio bridge. The script answers through complete, which reaches finish; it
 * can also ask for HTTP requests through fetch, which run on a small thread pool limited to fixed
 * hosts and come back as Base64 chunks. engineGeneration rises whenever the WebView is created or
 * its renderer dies, so bridge calls and replies from an older engine are dropped.
 */
package com.dordevex.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioCatalog{
/**
 * Requests under this origin never reach the network: shouldInterceptRequest answers them from the
 * app's engine assets or refuses them.
 */
private static final String ORIGIN="https://engine.dordevex.invalid/";
/**
 * Lazily created by get and shared for the whole process.
 */
private static AudioCatalog instance;
/**
 * pending, engine, ready, warming and counter are only touched in code running on this handler's
 * main looper, so they need no locking.
 */
private final Context context;private final Handler main=new Handler(Looper.getMainLooper());
/**
 * Three fixed threads with a queue of 24; once both are full, execute throws, and fetch turns that
 * into an error reply.
 */
private final ThreadPoolExecutor network=new ThreadPoolExecutor(3,3,30,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(24));
private final Map<String,Pending>pending=new HashMap<>();
/**
 * engineGeneration is volatile because the Bridge methods compare it from a WebView thread before
 * posting to main.
 */
private WebView engine;private boolean ready,warming;private long counter;private volatile int engineGeneration;
/**
 * A decode exception is reported to the caller as an unreadable-response error rather than thrown.
 */
private interface Decoder<T>{T decode(JSONObject json)throws Exception;}
/**
 * On failure error is non-null and value is null.
 */
public interface Callback<T>{void done(T value,String error);}
/**
 * id, title, kind and url are required, so a missing key throws and the whole page fails to
 * decode; artist and thumbnail fall back to defaults.
 */
public static final class Item{public final String id,title,artist,thumbnail,kind,url;Item(JSONObject j)throws Exception{id=j.getString("id");title=j.getString("title");artist=j.optString("artist","YouTube");thumbnail=j.optString("thumbnail","");kind=j.getString("kind");url=j.getString("url");}}
/**
 * At most the first 300 entries are decoded; continuation and title default to empty strings.
 */
public static final class Page{public final List<Item>items;public final String continuation,title;Page(JSONObject j)throws Exception{List<Item>v=new ArrayList<>();JSONArray a=j.getJSONArray("items");for(int i=0;i<Math.min(300,a.length());i++)v.add(new Item(a.getJSONObject(i)));items=Collections.unmodifiableList(v);continuation=j.optString("continuation","");title=j.optString("title","");}}
/**
 * Only videoUrl is optional; every other field must be present.
 */
public static final class Source{public final String videoId,url,videoUrl,userAgent,title,artist,canonicalUrl;Source(JSONObject j)throws Exception{videoId=j.getString("videoId");url=j.getString("url");videoUrl=j.optString("videoUrl","");userAgent=j.getString("userAgent");title=j.getString("title");artist=j.getString("artist");canonicalUrl=j.getString("canonicalUrl");}}
/**
 * run is replayed when the engine reports ready; timeout is removed again in finish.
 */
private static final class Pending{final Runnable run,timeout;final Callback<JSONObject>callback;Pending(Runnable r,Runnable t,Callback<JSONObject>c){run=r;timeout=t;callback=c;}}
private AudioCatalog(Context context){this.context=context;}
/**
 * Keeps the application context, so no Activity is held by the singleton.
 */
public static synchronized AudioCatalog get(Context context){if(instance==null)instance=new AudioCatalog(context.getApplicationContext());return instance;}
/**
 * Arguments travel to the script as a JSON array in the order given here.
 */
public void search(String query,String continuation,Callback<Page>callback){call("search",new JSONArray().put(query).put(continuation),Page::new,callback);}
public void related(String videoId,String continuation,Callback<Page>callback){call("related",new JSONArray().put(videoId).put(continuation),Page::new,callback);}
public void playlist(String id,Callback<Page>callback){call("playlist",new JSONArray().put(id),Page::new,callback);}
public void channel(String id,Callback<Page>callback){call("channel",new JSONArray().put(id),Page::new,callback);}
public void more(String continuation,Callback<Page>callback){call("more",new JSONArray().put(continuation),Page::new,callback);}
public void resolve(String videoId,Callback<Source>callback){call("resolve",new JSONArray().put(videoId),Source::new,callback);}

/**
 * Lets AudioPlaybackService resolve ids through resolve, copying the Source fields, including
 * videoUrl, into an AudioSourceResolver.Result.
 */
public void installPlaybackResolver(){
AudioPlaybackService.installResolver((videoId,callback)->resolve(videoId,(source,error)->{
if(error!=null){callback.onResolved(null,error);return;}
callback.onResolved(new AudioSourceResolver.Result(source.url,source.userAgent,source.title,source.artist,source.canonicalUrl,source.videoUrl),null);
}));
}
/**
 * warming is set before the call and cleared only on error, so while a warm-up is pending or after
 * one succeeds, later calls do nothing; a failure allows a retry.
 */
public void warmUp(){main.post(()->{if(warming)return;warming=true;call("warm",new JSONArray(),json->json,(value,error)->{if(error!=null)warming=false;});});}

// Queues the operation for the JS engine; it runs now if the engine is ready, otherwise once it reports ready.
private <T>void call(String op,JSONArray args,Decoder<T>decoder,Callback<T>callback){
// Creating the WebView can throw when the system WebView is unusable; the catch reports that to
// the caller directly.
main.post(()->{try{
// Ids are consecutive decimal strings, for example "1", "2", "3".
ensureEngine();String id=Long.toString(++counter);
Runnable timeout=()->finish(id,null,"La consulta tardó demasiado. Comprueba tu conexión e inténtalo otra vez.");
// The engine null check covers a renderer crash between queuing and replay; id and op are quoted
// as JS strings, and args is inlined as a JSON array literal.
Runnable run=()->{if(engine!=null)engine.evaluateJavascript("window.dordevexRun("+JSONObject.quote(id)+","+JSONObject.quote(op)+","+args+")",null);};
pending.put(id,new Pending(run,timeout,(value,error)->{if(error!=null)callback.done(null,error);else try{callback.done(decoder.decode(value),null);}catch(Exception e){callback.done(null,"No se pudo interpretar la respuesta de YouTube.");}}));
// The timeout is armed before running; if the engine is not ready yet, Bridge.ready replays run
// later.
main.postDelayed(timeout,40_000);if(ready)run.run();
}catch(Exception e){callback.done(null,"Actualiza Android System WebView para consultar y reproducir música.");}});}

private void ensureEngine(){
// A fresh generation makes any Bridge left over from an earlier engine inert.
if(engine!=null)return;ready=false;engineGeneration++;
// Only scripting is enabled; storage, file and content access are off and mixed content is
// refused.
engine=new WebView(context);WebSettings s=engine.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(false);s.setDatabaseEnabled(false);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setMediaPlaybackRequiresUserGesture(true);
engine.addJavascriptInterface(new Bridge(engineGeneration),"NativeAudio");
engine.setWebViewClient(new WebViewClient(){
// Returning true blocks every navigation away from the engine page.
@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
// Only the bundled engine assets are served; every other request is refused.
@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
// Names must match exactly; an unknown name, a foreign URL or a failing asset open all yield the
// 403 from denied.
String url=request.getUrl().toString();try{if(!url.startsWith(ORIGIN))return denied();String name=url.substring(ORIGIN.length());if(!(name.equals("engine.html")||name.equals("boot.mjs")||name.equals("catalog-core.mjs")||name.equals("youtube.js")))return denied();return new WebResourceResponse(name.endsWith("html")?"text/html":"text/javascript","UTF-8",context.getAssets().open("engine/"+name));}catch(Exception e){return denied();}}
@Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){
// A WebView that is no longer the engine is just destroyed; returning true keeps the app process
// alive.
if(view!=engine){view.destroy();return true;}
// Clearing engine makes the next call build a new one; the generation bump voids queued replies,
// and warming resets so warmUp can run again.
ready=false;warming=false;engine=null;engineGeneration++;view.destroy();
// Keys are copied because finish removes entries while this loop runs; every pending operation
// fails with the restart message.
for(String id:new ArrayList<>(pending.keySet()))finish(id,null,"El motor de búsqueda se reinició. Vuelve a intentarlo.");return true;}});
engine.loadUrl(ORIGIN+"engine.html");}

private WebResourceResponse denied(){return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}
private final class Bridge{final int generation;Bridge(int generation){this.generation=generation;}
/**
 * Replays every queued operation, including those queued before the page finished loading.
 */
@JavascriptInterface public void ready(){main.post(()->{if(engine==null||generation!=engineGeneration)return;ready=true;for(Pending p:new ArrayList<>(pending.values()))p.run.run();});}
/**
 * Messages over 1 MiB, from an old generation or malformed are dropped silently, leaving the call
 * to its timeout; the generation is checked again after the hop to main.
 */
@JavascriptInterface public void complete(String raw){if(raw==null||raw.length()>1_048_576||generation!=engineGeneration)return;try{JSONObject j=new JSONObject(raw);String id=j.getString("id");JSONObject data=j.optJSONObject("data");String error=j.has("error")?j.optString("error","No se pudo consultar el contenido."):null;main.post(()->{if(generation==engineGeneration)finish(id,data,error);});}catch(Exception ignored){}}
/**
 * Only ids of 1 to 12 digits are accepted; a full queue is answered at once with an error reply.
 */
@JavascriptInterface public void fetch(String raw){if(raw==null||raw.length()>262_144||generation!=engineGeneration)return;try{JSONObject job=new JSONObject(raw);String id=job.getString("id");if(!id.matches("[0-9]{1,12}"))return;try{network.execute(()->request(job,id,generation));}catch(Exception e){reply(id,0,new JSONObject(),new byte[0],true,generation);}}catch(Exception ignored){}}}
/**
 * Removing first makes completion happen at most once: whichever of reply or timeout comes second
 * finds nothing.
 */
private void finish(String id,JSONObject value,String error){Pending p=pending.remove(id);if(p==null)return;main.removeCallbacks(p.timeout);p.callback.done(value,error);}

/**
 * HTTPS on the default port, no user info, and one of four exact host names.
 */
private boolean allowed(URL u){String h=u.getHost();return "https".equals(u.getProtocol())&&(u.getPort()==-1||u.getPort()==443)&&u.getUserInfo()==null&&(h.equals("www.youtube.com")||h.equals("m.youtube.com")||h.equals("youtube.com")||h.equals("youtubei.googleapis.com"));}
// Performs an HTTP request on behalf of the JS engine, restricted to YouTube hosts; sensitive or framing headers are dropped.
private void request(JSONObject job,String id,int generation){HttpsURLConnection c=null;try{URL url=new URL(job.getString("url"));String method=job.getString("method");if(!allowed(url)||!(method.equals("GET")||method.equals("POST")||method.equals("HEAD")))throw new IllegalArgumentException();
// The body is capped at 256 KiB of UTF-8 and is sent only for POST; a rejection here becomes an
// error reply without connecting.
byte[] body=job.optString("body","").getBytes(StandardCharsets.UTF_8);if(body.length>262_144)throw new IllegalArgumentException();
// Redirects are not followed, so a 3xx cannot lead to a host outside allowed; the script sees the
// 3xx status itself.
c=(HttpsURLConnection)url.openConnection();c.setRequestMethod(method);c.setInstanceFollowRedirects(false);c.setConnectTimeout(12_000);c.setReadTimeout(12_000);c.setUseCaches(false);
// Oversized values, values containing CR or LF and the listed header names are skipped without
// failing the request.
JSONObject headers=job.optJSONObject("headers");if(headers!=null)for(Iterator<String>keys=headers.keys();keys.hasNext();){String name=keys.next();String l=name.toLowerCase(Locale.ROOT);String v=headers.optString(name,"");if(v.length()>8000||v.contains("\r")||v.contains("\n")||l.equals("authorization")||l.equals("cookie")||l.equals("host")||l.equals("content-length")||l.equals("accept-encoding")||l.equals("connection"))continue;c.setRequestProperty(name,v);}
// Asks for an uncompressed body, so the bytes passed on are the plain payload.
c.setRequestProperty("Accept-Encoding","identity");
// Fixed-length mode sends exactly body.length bytes.
if(method.equals("POST")){c.setDoOutput(true);c.setFixedLengthStreamingMode(body.length);try(OutputStream out=c.getOutputStream()){out.write(body);}}
// Status 400 or above reads the error stream, which can be null and then gives an empty body; more
// than 6 MiB aborts as an error.
int status=c.getResponseCode();ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=status>=400?c.getErrorStream():c.getInputStream()){if(in!=null){byte[] buffer=new byte[8192];int read;while((read=in.read(buffer))!=-1){if(out.size()+read>6_291_456)throw new IllegalArgumentException();out.write(buffer,0,read);}}}
// Only Content-Type is passed back to the script.
JSONObject responseHeaders=new JSONObject();String type=c.getHeaderField("Content-Type");if(type!=null)responseHeaders.put("content-type",type);
// Any exception ends in status 0 with error true; reply splits the Base64, e.g. 100,000 bytes
// become 133,336 characters sent as chunks of 65,536, 65,536 and 2,264.
reply(id,status,responseHeaders,out.toByteArray(),false,generation);}catch(Exception e){reply(id,0,new JSONObject(),new byte[0],true,generation);}finally{if(c!=null)c.disconnect();}}
// Hands the response body to the engine as Base64 in 64 KiB chunks, then signals completion.
private void reply(String id,int status,JSONObject headers,byte[] bytes,boolean error,int generation){String base64=Base64.encodeToString(bytes,Base64.NO_WRAP);main.post(()->{if(engine==null||generation!=engineGeneration)return;for(int i=0;i<base64.length();i+=65_536){String part=base64.substring(i,Math.min(base64.length(),i+65_536));engine.evaluateJavascript("window.dordevexFetchChunk("+JSONObject.quote(id)+","+JSONObject.quote(part)+")",null);}engine.evaluateJavascript("window.dordevexFetchDone("+JSONObject.quote(id)+","+status+","+headers+","+error+")",null);});}
}
