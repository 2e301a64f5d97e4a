package com.zenvavan.px.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListHelper {

	/**
	 * 向下滑动拉时去重
	 * 
	 * @param src
	 *            源数据
	 * @param dest
	 *            目标数据
	 * @param ids
	 *            id
	 * @param fieldName
	 *            字段名
	 * @param size
	 *            读取条数
	 * @param slide
	 *            方向 1向上，2，向下
	 */
	public static void delSlideDownRepeatData(ArrayList<HashMap<String, Object>> src,
			ArrayList<HashMap<String, Object>> dest, List<String> ids, String fieldName, int size,
			int slide) {
		for (HashMap<String, Object> item : src) {
			if (dest.size() >= size) {
				break;// 加载缓存中的数据
			}
			Object leafId = item.get(fieldName);
			if (ids.contains(String.valueOf(leafId))) {// 判重
				continue;
			}
			dest.add(item);

		}
	}

	/**
	 * 填充数据到列表
	 * 
	 * @param datas
	 *            源数据
	 * @param items
	 *            新的数据
	 * @param repeatName
	 *            重复字段如id
	 * @param cacheSize
	 *            缓存条数
	 * @param slidetype
	 *            方向 1向上，2，向下
	 * @return
	 */
	public static ArrayList<HashMap<String, Object>> fillData(
			ArrayList<HashMap<String, Object>> datas,
			ArrayList<HashMap<String, Object>> items, String repeatName, int cacheSize, int slidetype) {
		ArrayList<HashMap<String, Object>> result = datas;
		if (items != null) {
			int len = items.size();
			ArrayList<String> ids = new ArrayList<String>(len);
			result = new ArrayList<HashMap<String, Object>>();
			if (slidetype == 2) {// 如果往下滑动时，直接在上面填充
				for (int i = len - 1; i > -1; i--) {
					HashMap<String, Object> item = items.get(i);
					ids.add(String.valueOf(item.get(repeatName)));
					result.add(item);
				}
				delSlideDownRepeatData(datas, result, ids, repeatName, cacheSize, slidetype);
			} else {
				int size = datas.size();
				int x = cacheSize - len;
				if (x >= size) {
					for (int i = 0; i < size; i++) {
						result.add(datas.get(i));// 直接全部放到新的数组中
					}
				} else if (x > 0) {
					for (int i = size - x; i < size; i++) {
						result.add(datas.get(i));// 截取后半部分
					}
				}
				result.addAll(items);
			}

		}
		return result;
	}

}
