/*
 * One shared Gson serves every call, since Gson keeps no per-call state and can be used from
 * several threads. String2Obj returns null for a null string, as Gson does.
 */
package de.is2.upad.comhelper;

import com.google.gson.Gson;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Converts the JSON objects of the signing server's protocol from and to strings.
 */
@Component
@Scope("singleton")
public class JsonHelper {

	private final Gson gson = new Gson();

	public String object2String(Object obj) {
		return gson.toJson(obj);
	}

	public <T> T String2Obj(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}
}
