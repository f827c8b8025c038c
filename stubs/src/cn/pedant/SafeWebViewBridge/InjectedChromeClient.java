package cn.pedant.SafeWebViewBridge;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for SafeWebViewBridge's InjectedChromeClient: a JS bridge over prompt(). Once a page
 * has loaded far enough, window[name] gets one function per public static method of the class;
 * each sends prompt() the JSON {method, types, args}, and onJsPrompt calls the method with the
 * WebView first and answers {code, result}. A JS function argument is kept in the page's table
 * and sent as its index, which the method receives as a JsCallback.
 */
public class InjectedChromeClient extends WebChromeClient {

    private static final String TAG = "InjectedChromeClient";

    private final String injectedName;
    private final Class injectedCls;
    private final String js;

    public InjectedChromeClient(String injectedName, Class injectedCls) {
        this.injectedName = injectedName;
        this.injectedCls = injectedCls;
        StringBuilder sb = new StringBuilder("javascript:(function(){if(window.").append(injectedName).append(")return;")
                .append("var cbs=[];function call(m,a){var types=[],args=[];for(var i=0;i<a.length;i++){")
                .append("var v=a[i],t=typeof v;if(t=='function'){cbs.push(v);v=cbs.length-1;}types.push(t);args.push(v);}")
                .append("var r=JSON.parse(prompt(JSON.stringify({method:m,types:types,args:args})));return r.result;}")
                .append("var o={__callback:function(i,args){if(cbs[i])cbs[i].apply(null,args);}};");
        for (Method method : injectedCls.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                sb.append("o.").append(method.getName()).append("=function(){return call('")
                        .append(method.getName()).append("',arguments);};");
            }
        }
        js = sb.append("window.").append(injectedName).append("=o;})()").toString();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The script leaves an already injected object alone, so injecting at each later step is
        // harmless and covers pages whose first report is already past 25.
        if (newProgress > 25) {
            view.loadUrl(js);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        JSONObject call;
        try {
            call = new JSONObject(message);
        } catch (JSONException e) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        if (!call.has("method")) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        String answer;
        try {
            answer = new JSONObject().put("code", 200).put("result", invoke(view, call)).toString();
        } catch (Exception e) {
            Log.e(TAG, "call " + message + " failed", e);
            answer = "{\"code\":500,\"result\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        result.confirm(answer);
        return true;
    }

    private Object invoke(WebView view, JSONObject call) throws Exception {
        String name = call.getString("method");
        JSONArray types = call.getJSONArray("types");
        JSONArray args = call.getJSONArray("args");
        for (Method method : injectedCls.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals(name)
                    || params.length != args.length() + 1 || params[0] != WebView.class) {
                continue;
            }
            Object[] values = new Object[params.length];
            values[0] = view;
            boolean fits = true;
            for (int i = 0; i < args.length() && fits; i++) {
                // A JS function can only go to a JsCallback parameter, and only a function can.
                fits = "function".equals(types.getString(i)) == (params[i + 1] == JsCallback.class);
                if (fits) {
                    values[i + 1] = convert(view, params[i + 1], args, i);
                }
            }
            if (fits) {
                Object ret = method.invoke(null, values);
                return ret == null ? JSONObject.NULL : ret;
            }
        }
        throw new NoSuchMethodException(injectedCls.getName() + "." + name + " for " + types);
    }

    private Object convert(WebView view, Class<?> type, JSONArray args, int i) throws JSONException {
        if (args.isNull(i)) {
            return null;
        } else if (type == String.class) {
            return args.get(i).toString();
        } else if (type == int.class || type == Integer.class) {
            return args.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return args.getLong(i);
        } else if (type == double.class || type == Double.class) {
            return args.getDouble(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return args.getBoolean(i);
        } else if (type == JsCallback.class) {
            return new JsCallback(view, injectedName, args.getInt(i));
        } else if (type == JSONObject.class) {
            return args.getJSONObject(i);
        }
        return args.get(i);
    }
}
