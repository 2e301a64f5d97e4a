package com.zenvavan.px.util;

import com.zenvavan.px.entity.ChatEntity;

import java.util.ArrayList;
import java.util.List;

public class ListChatHelper {

	/**
	 * 向下滑动拉时去重
	 * 
	 * @param src
	 *            源数据
	 * @param dest
	 *            目标数据
	 * @param ids
	 *            id
	 * @param size
	 *            读取条数
	 * @param slide
	 *            方向 1向上，2，向下
	 */
	public static void delSlideDownRepeatData(ArrayList<ChatEntity> src,
			ArrayList<ChatEntity> dest, List<Long> ids, int size,
			int slide) {
		for (ChatEntity item : src) {
			// Checked before each add, so this loop stops dest at size; ids already present are
			// skipped.
			if (dest.size() >= size) {
				break;// 加载缓存中的数据
			}
			long leafId = item.getId();
			if (ids.contains(leafId)) {// 判重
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
	 * @param cacheSize
	 *            缓存条数
	 * @param slidetype
	 *            方向 1向上，2，向下
	 * @return
	 */
	public static ArrayList<ChatEntity> fillData(
			ArrayList<ChatEntity> datas,
			ArrayList<ChatEntity> items, int cacheSize, int slidetype) {
		ArrayList<ChatEntity> result = datas;
		if (items != null) {
			int len = items.size();
			ArrayList<Long> ids = new ArrayList<Long>(len);
			result = new ArrayList<ChatEntity>();
			// Type 2: new items first in reverse order, then unseen old rows up to cacheSize.
			if (slidetype == 2) {// 如果往下滑动时，直接在上面填充
				for (int i = len - 1; i > -1; i--) {
					ChatEntity item = items.get(i);
					ids.add(item.getId());
					result.add(item);
				}
				delSlideDownRepeatData(datas, result, ids, cacheSize, slidetype);
			} else {
				int size = datas.size();
				// Otherwise keep the last cacheSize - len old rows: cacheSize 20, len 5, 30 old
				// rows keeps rows 15 to 29.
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
