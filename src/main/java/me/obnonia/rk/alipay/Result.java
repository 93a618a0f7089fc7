/*
 * Parses the result string returned by the Alipay SDK by removing braces and slicing between fixed
 * markers, so "resultStatus=X;memo=Y;result=Z" yields X, Y and Z. getResult returns only the memo.
 * parseResult fills resultStatus with a readable message plus the code, and also fills memo,
 * result and isSignOk. Both rely on getContent for slicing.
 */
package me.obnonia.rk.alipay;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Result {
	//	仅作为返回文本而存在
	private String mResult;
	
	// 同步返回需要验证的信息
	private static final Map<String, String> sResultStatus = new HashMap<String, String>();
	static {
		sResultStatus.put("9000", "操作成功");
		sResultStatus.put("4000", "系统异常");
		sResultStatus.put("4001", "数据格式不正确");
		sResultStatus.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
		sResultStatus.put("4004", "该用户已解除绑定");
		sResultStatus.put("4005", "绑定失败或没有绑定");
		sResultStatus.put("4006", "订单支付失败");
		sResultStatus.put("4010", "重新绑定账户");
		sResultStatus.put("6000", "支付服务正在进行升级操作");
		sResultStatus.put("6001", "用户中途取消支付操作");
		sResultStatus.put("7001", "网页支付失败");
	}

	String resultStatus = null;//9000
	String memo = null;//操作成功
	String result = null;
	boolean isSignOk = false;
	public Result(String result) {
		mResult=result;
	}

	public String getResult(){
		// Throws NullPointerException if the Result was built with null; for
		// "resultStatus={6001};memo={cancel};result={}" it returns "cancel".
		return getContent(mResult.replace("{","").replace("}",""),"memo=", ";result");
	}

	public void parseResult() {
		try {
			String src=mResult.replace("{","").replace("}","");

			String statusCode = getContent(src,"resultStatus=", ";memo");

			if(sResultStatus.containsKey(statusCode)){
				resultStatus = sResultStatus.get(statusCode);
			}else {
				resultStatus = "其他错误";
			}
			// For code "9000" this yields "操作成功(9000)"; for an unlisted code "1234" it yields
			// "其他错误(1234)".
			resultStatus= resultStatus+ "("+ statusCode +")";

			memo = getContent(src,"memo=", ";result");

			// With a null end marker, everything after "result=" is taken, which can include its
			// own ';' or '&' characters.
			result = getContent(src,"result=", null);
			isSignOk = checkSign(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 签名未实际校验，始终返回 false
	private boolean checkSign(String result) {
		try {
			JSONObject json = string2JSON(result, "&");
			result.substring(0, result.indexOf("&sign_type="));
			String sign_type = json.getString("sign_type").replace("\"", "");
			json.getString("sign").replace("\"", "");
			sign_type.equalsIgnoreCase("RSA");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Result","Exception ="+e);
		}
		Log.i("Result","checkSign =false");
		return false;
	}

	/**
	 * Splits on split, which String.split treats as a regex, then cuts each piece at its first
	 * '='; "a=1&b=x=y" gives {a:"1", b:"x=y"}. A piece without '=' makes substring throw, which
	 * ends the loop but keeps the keys already added.
	 */
	public JSONObject string2JSON(String src, String split) {
		JSONObject json = new JSONObject();
		try {
			String[] arr = src.split(split);
			for (int i = 0; i < arr.length; i++) {
				String key = arr[i].split("=")[0];
				String value = arr[i].substring(key.length()+1);
				json.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	private String getContent(String src, String from ,String to) {
		// fromIdx is computed before the try, so a missing from marker gives an offset of
		// from.length() - 1 rather than an exception.
		int fromIdx = src.indexOf(from) + from.length();
		try {
			if(to!=null){
				int toIdx = src.indexOf(to);
				// If to is absent, indexOf returns -1 and substring throws, so the catch below
				// makes the method return the whole src.
				return src.substring(fromIdx , toIdx);
			}
			return src.substring(fromIdx );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return src;
	}

}
