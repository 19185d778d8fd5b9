/*
 * Converts server JSON into the app's bean objects. jsonAnalysisProduct maps a whole array
 * generically through one shared Jackson ObjectMapper. getParent, getRecomand and getSub copy
 * named keys of a single json-lib object into fields by hand, and RecomandTask uses getRecomand
 * for each recommendation entry.
 */
package com.zenderel.util;

import com.zenderel.bean.Parent;
import com.zenderel.bean.Recomand;
import com.zenderel.bean.Sub;
import com.zenderel.iface.Bean;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class KGJsonUtil {
	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Only the runtime class of bean is used: each element is turned back into text and read into
	 * a new instance of that class. Elements that fail to map are logged and skipped, so the
	 * result can be shorter than the array, and an empty array gives an empty list.
	 */
	public final static ArrayList<Bean> jsonAnalysisProduct(JSONArray array, Bean bean) {
		ArrayList<Bean> list = new ArrayList<Bean>();
		Bean b;
		JSONObject json;
		for (int i = 0; i < array.size(); i++) {
			json = array.getJSONObject(i);
			try {
				b = objectMapper.readValue(json.toString(), bean.getClass());
				list.add(b);
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public final static Parent getParent(JSONObject json) {
		Parent parent = new Parent();
		// Key names must match the server exactly, and a missing key makes the json-lib getter
		// fail instead of returning a default, which ends the whole conversion.
		parent.name = json.getString("name");
		parent.pGroup = json.getString("pGroup");
		parent.updatetime = json.getString("updatetime");
		parent.threeDType = json.getInt("threeDType");
		parent.selfLink = json.getString("selfLink");
		parent.id = json.getInt("id");
		parent.isGai = json.getInt("isGai");
		parent.use = json.getInt("use");
		parent.design = json.getInt("design");
		parent.craft = json.getInt("craft");
		parent.pack = json.getInt("pack");
		parent.care = json.getInt("care");
		parent.specification = json.getInt("specification");
		parent.certificate = json.getInt("certificate");
		parent.isBlack = json.getInt("isBlack");
		parent.isSplit = json.getInt("isSplit");
		parent.isFanZhuan = json.getInt("isFanZhuan");
		parent.isCycle = json.getInt("isCycle");
		parent.message = json.getInt("message");

		return parent;
	}

	public final static Recomand getRecomand(JSONObject json) {
		Recomand re = new Recomand();
		// The key case differs from the setters: PName, Plink and PImageURL fill name, link and
		// url.
		re.setName(json.getString("PName"));
		re.setLink(json.getString("Plink"));
		re.setUrl(json.getString("PImageURL"));
		return re;
	}
	
	public final static Sub getSub(JSONObject json) {
		Sub sub = new Sub();
		sub.subName = json.getString("subName");
		sub.parentName = json.getString("parentName");
		sub.threeDType = json.getInt("threeDType");
		sub.updatetime = json.getString("updatetime");
		sub.sublink = json.getString("sublink");
		sub.isBlack = json.getInt("isBlack");
		sub.isGai = json.getInt("isGai");
		sub.isCycle = json.getInt("isCycle");
		sub.message = json.getInt("message");
		return sub;
	}
}
