/*
 * Keeps the user's list of test URLs in the SharedPreferences file "url_list" and mirrors it in
 * urlList. Each entry is a string set under its index key "0", "1" and so on, holding the url,
 * "true" or "false", and the name. On first creation the addDefaultUrl flag, which is true when
 * absent, makes the constructor replace the list with four default sites.
 */
package cnc.cad.netmaster.helper;

import android.content.Context;
import android.content.SharedPreferences;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.UrlBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UrlListHelper {
	private static UrlListHelper instance;

	List<UrlBean> urlList;
	private SharedPreferences spref;

	public static UrlListHelper getInstance() {
		if (instance == null) {
			instance = new UrlListHelper();
		}
		return instance;
	}

	private UrlListHelper() {
		spref = GlobalApp.getInstance().getSharedPreferences("url_list", Context.MODE_PRIVATE);
		urlList = loadUrls();
		addDefaultUrls();

	}
	//为默认配置添加配置网址
	private void addDefaultUrls() {
		// saveUrls always stores false for this flag, so the defaults are added only until the
		// first save.
		if (spref.getBoolean("addDefaultUrl",true)) {
			List<UrlBean> addList = new ArrayList<UrlBean>();
			addList.add(new UrlBean(true, "百度", "http://www.baidu.com"));
			addList.add(new UrlBean(true, "腾讯", "http://www.qq.com"));
			addList.add(new UrlBean(true, "搜狐", "http://www.sohu.com"));
			addList.add(new UrlBean(true, "网易", "http://www.163.com"));
			saveUrls(addList);
		}

	}

	/**
	 * 读取网址列表
	 */
	public List<UrlBean> loadUrls() {
		List<UrlBean> urls = new ArrayList<UrlBean>();

		// Indexes are read in order until the first missing key, so entries after a gap are never
		// loaded.
		for (int i = 0; ; i++) {
			Set<String> stringSet = spref.getStringSet(i + "", null);
			if (stringSet == null) {
				break;
			}
			UrlBean bean = new UrlBean();
			// A set has no order, so each element is classified by its content: text starting with
			// "http" is the url, "true" or "false" is the flag, and anything else is the name.
			for (String info : stringSet) {
				if (info == null) continue;
				if (info.startsWith("http")) {
					bean.url = info;
				} else if (info.equals("true")) {
					bean.enabled = true;
				} else if (info.equals("false")) {
					bean.enabled = false;
				} else {
					bean.name = info;
				}
			}
			urls.add(bean);
		}
		return urls;
	}

	/**
	 * 保存网址列表
	 */
	public void saveUrls(List<UrlBean> list) {
		SharedPreferences.Editor editor = spref.edit();
		// The clear is committed at once, before the new entries are put, and it also removes the
		// flag, which is written again below.
		editor.clear();
		editor.commit();

		urlList.clear();

		for (int i = 0; i < list.size(); i++) {
			UrlBean bean = list.get(i);
			Set<String> stringSet = toStringSet(bean);
			editor.putStringSet(i + "", stringSet);
			urlList.add(bean);
		}
		editor.putBoolean("addDefaultUrl", false);
		// apply writes in the background, while urlList already holds the new list.
		editor.apply();
	}

	private Set<String> toStringSet(UrlBean bean) {
		Set<String> sset = new HashSet<String>();
		sset.add(bean.url);
		sset.add(Boolean.toString(bean.enabled));
		sset.add(bean.name);
		return sset;
	}

	/**
	 * 获取有效的网址列表
	 */
	public List<UrlBean> getEnabledUrls() {
		// Returns a new list holding only the enabled entries.
		List<UrlBean> list = new ArrayList<UrlBean>();
		for (UrlBean bean : urlList) {
			if (bean.enabled) {
				list.add(bean);
			}
		}
		return list;
	}
}
