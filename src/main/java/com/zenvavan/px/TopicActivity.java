/*
 * Shows the detail screen for one topic: a header with the author, time, mentioned users, media
 * and counts, above a pull-to-refresh list of comments. showActivity fetches the topic and starts
 * this activity with it in the intent, and onCreate keeps that map in data, which init and
 * initData read to build and fill the header. Slides on the list call reflash, which pages
 * comments by time into datas through ListHelper.fillData; onRefreshComplete then pushes datas to
 * the adapter and restores the scroll position. The bottom panel submits text or recorded audio as
 * a comment or as a reply, and audio in both the header and the comments plays through one shared
 * AudioPlayer in palyer.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.entity.AudioPlayer;
import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.ui.RoundAngleImageView;
import com.zenvavan.px.ui.TopicCommentAdapter;
import com.zenvavan.px.util.AudioHelper;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.CollectionDao;
import com.zenvavan.px.util.FileDownloading;
import com.zenvavan.px.util.ImageUtil;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnPlayerListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.QQWBPush;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.WxUtil;
import com.zenvavan.px.widget.MsgEditPanel;
import com.zenvavan.px.widget.MultimediaPanel;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 帖子详情
 * 
 */
public class TopicActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Alias for the activity, used inside the anonymous listeners and requests below where a bare
	 * this would mean the inner object.
	 */
	TopicActivity me = this;
	/**
	 * Topic map taken from the intent; every request, the share menu and the header read their ids
	 * and content from it.
	 */
	private HashMap<String, Object> data;
	// UI
	private PullToRefreshListView mListView;
	private ImageView authorIcon;
	private TextView authorText;
	private TextView tvCreatetime;
	private TextView content;
	private MultimediaPanel multPanel;
	private ViewGroup warnClient;
	private TextView reprintCount, commentCount;
	private View wranPanel;
	private View replyPanel;
	private View closeReply;
	private TextView replyedUser;
	// 话题详情评论adapter
	TopicCommentAdapter adapter = null;
	/**
	 * Comments currently held, in the order the adapter shows them; reflash replaces this list
	 * with a merged one, so other code must not keep a reference to an older instance.
	 */
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	// 播放器
	private AudioPlayer player;
	// 评论输入面板与分享
	private MsgEditPanel tool;
	private PopMenuView<String> rightMenus;
	private QQWBPush push;
	/**
	 * Row that onRefreshComplete scrolls to after each load, so the visible comments stay in place
	 * while rows are added.
	 */
	private int oldPostion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 指定要加载的布局模板
		setContentView(R.layout.topic);
		// 获取跳转过来的数据
		IntentEntity ie = getIntent().getParcelableExtra("result");
		// data has to be set before init(), because initRightMenu already reads data.get("userId")
		// to decide whether to offer the reprint item.
		data = ie.getMap();
		// 初始化控件
		init();
		// 初始化数据
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only one player exists at a time, so stopping it here silences both topic audio and
		// comment audio when the screen is hidden.
		if (player != null)
			player.stop();
	}

	/**
	 * 显示帖子详情页面的方法
	 * 
	 * @param context
	 *            --上一个页面的上下文
	 * @param resId
	 *            --上一个页面刷新框架R.id
	 * @param topicId
	 *            --帖子Id
	 */
	public static void showActivity(final Activity context, final int resId,
			final String topicId) {
		// 创建异步网络请求对象
		new AsyncFormAction(context, resId) {
			// 发起请求
			@Override
			public boolean start() {
				// 服务器地址
				setUrl("http://www.topics.example/pxs/topic/TopicController/getTopicInfo.htm");
				// 请求参数
				addParam("topicId", topicId);
				// The request goes through AsyncFormAction; handle below runs only when it
				// succeeds, so the activity opens only for a topic that was actually fetched.
				return super.start();
			};

			// 数据处理成功会调用此方法
			@Override
			public void handle(HashMap<String, Object> result) {
				// 创建意图对象
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				// 构造IntentEntity对象
				IntentEntity ie = new IntentEntity((HashMap<String, Object>) result.get("data"));
				// 数据通过mBundle传递
				mBundle.putParcelable("result", ie);
				intent.putExtras(mBundle);
				// 指定要跳转的Activity
				intent.setClass(context, TopicActivity.class);
				context.startActivity(intent);
			};
		}.start();
	}

	/*
	 * 初始化控件
	 */
	public void init() {
		// 关闭按钮
		findViewById(R.id.cancel).setOnClickListener(this);
		// 右侧分享按钮
		findViewById(R.id.share).setOnClickListener(this);
		// 评论视图
		initCommentPanel();
		// 初始化分享菜单项
		initRightMenu();
		// 关闭回复按钮
		closeReply = findViewById(R.id.close);
		// This close control dismisses only the reply panel; the screen itself is closed through
		// R.id.cancel.
		closeReply.setOnClickListener(this);
		
		// 回复框
		replyedUser = (TextView) findViewById(R.id.reply_text);
		replyPanel = findViewById(R.id.reply_panel);
		// The reply panel stays hidden until the adapter reports a click on a reply.
		replyPanel.setVisibility(View.GONE);

		// 下拉刷新列表
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		// 加载话题头部视图
		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.topic_top, null);
		// Long-pressing the topic header offers a single item, and choosing it stores the whole
		// topic map through CollectionDao.
		vg.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
				pop.addItems(new String[] { "添加收藏" });
				pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
					@Override
					public void onClick(int pos, View popView) {
						CollectionDao.addCollection(me, data);
						pop.dismiss();
					}
				});
				pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));
				return true;
			}
		});
		// 作者头像图片
		authorIcon = (ImageView) vg.findViewById(R.id.author_icon);
		authorIcon.setOnClickListener(this);
		// 作者昵称文本
		authorText = (TextView) vg.findViewById(R.id.author_text);
		// 创建时间文本
		tvCreatetime = (TextView) vg.findViewById(R.id.create_time);
		// 话题内容文本
		content = (TextView) vg.findViewById(R.id.content);
		// 多媒体视图panel
		multPanel = (MultimediaPanel) vg.findViewById(R.id.midea_panel);
		// @我们的人的头像显示panel
		warnClient = (ViewGroup) vg.findViewById(R.id.gallery);
		// @人panel
		wranPanel = vg.findViewById(R.id.call_me);
		// 转载数量
		reprintCount = (TextView) vg.findViewById(R.id.reprint_count);
		// 评论数量
		commentCount = (TextView) vg.findViewById(R.id.comment_count);

		// ListView添加顶部视图layout(即头部信息)
		mListView.addHeaderView(vg);
		// 刷新控件下拉刷新
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			// 根据数据滑动触发reflash（）方法
			public void onSlide(int direction) {
				reflash(direction);
			}
		});
		// 话题详情页评论视图配置适配器
		adapter = new TopicCommentAdapter(me, mListView, datas);
		// 播放评论语音
		adapter.setOnPlayerListener(new OnPlayerListener() {
			@Override
			public void onPlayer(String filename, TextView tv, ImageView icon, ImageView icon2, ProgressBar loadPb) {
				// Comment audio plays in the same way as topic audio but passes no progress bar,
				// so only the text, icons and loading bar are updated.
				me.palyer(mListView, filename, null, tv, icon, icon2, loadPb);
			}
		});
		// 点击回复时显示回复框
		adapter.setOnOnReplyClickListener(new TopicCommentAdapter.OnReplyClickListener() {
			@Override
			public void onClick(String userName) {
				// This panel only shows which user is being answered; submit decides between a
				// comment and a reply by adapter.selUid.
				replyedUser.setText("回复:" + userName);
				replyPanel.setVisibility(View.VISIBLE);
			}
		});
		// 把数据通过适配器设置到下拉刷新列表视图中
		mListView.setAdapter(adapter);
		// 下拉刷新列表的项目单击监听事件设置
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index,
					long id) {
			}
		});
		// 下拉刷新列表的项目长按监听事件设置
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
						// List positions include header rows, so the header count is subtracted to
						// index into datas; with one header, position 3 maps to datas index 2.
						final int index = position - mListView.getHeaderViewsCount();
						// 获取当前点击项的评论数据
						final HashMap<String, Object> data = datas.get(index);
						String uid = String.valueOf(data.get("uid"));
						// 判断当前长按项用户ID是否与本人账户ID相等
						if (PXUtils.getUid(me).equals(uid)) {
							final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
							ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
							longClickMenus.add(new MenuItem<Object>(1, "删除", 1));
							pop.addMenuItems(longClickMenus);
							pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
								@Override
								public void onClick(int i, View v) {
									pop.dismiss();
									new AsyncFormAction(me,
											R.id.listview) {
										@Override
										public boolean start() {
											setUrl("http://www.topics.example/pxs/topic/TopicCommentController/deleteTopicComment.htm");
											addParam("commentId",
													(String) data.get("commentId"));
											addParam("topicId",
													String.valueOf(data
															.get("topicId")));
											return super.start();
										}

										@Override
										public void handle(
												HashMap<String, Object> result) {
											// Removes the row at the index captured when the menu
											// was opened, after the server has confirmed the
											// delete.
											datas.remove(index);
											adapter.notifyDataSetChanged();
											MessageBox.alert(me, "删除成功。");
										}
									}.start();
								}
							});
							// 显示弹出菜单栏
							pop.show(LayoutInflater.from(me).inflate(
									R.layout.setting_item, null));
						}
						// Returning false leaves the long press unconsumed, whether or not the
						// menu was shown.
						return false;
					}
				});
		// Asks the list to slide up once the listeners and adapter are in place; the slide
		// listener set above is what turns slides into reflash calls.
		mListView.onSlideUp();
	}

	private void initCommentPanel() {
		// 评论图标聚合panel
		this.tool = (MsgEditPanel) findViewById(R.id.msg_tool);
		// The tool grid gets one entry, so index 0 in the click handler below is this face item.
		HashMap<String, Object> item = new HashMap<String, Object>();

		item.put("icon", R.drawable.msg_face);
		item.put("caption", "表情");
		tool.datas.add(item);

		tool.adapter.notifyDataSetChanged();

		tool.tools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				switch (index) {
				case 0:
					tool.initFaceWall();
					break;
				default:
					break;
				}
			}
		});

		tool.setOnSubmitLisenter(new MsgEditPanel.OnSubmitLisenter() {
			@Override
			public void onSubmit(String text) {
				// Typed text and finished recordings both go through submit, each passing null for
				// the other argument.
				submit(text, null);
			}
		});

		tool.setOnCompletedAudioListener(new MsgEditPanel.OnCompletedAudioListener() {
			@Override
			public void onCompleted(String filename) {
				submit(null, filename);
			}
		});
	}

	// 初始化分享菜单项的方法
	protected void initRightMenu() {
		// 创建一个分享菜单对象
		rightMenus = new PopMenuView<String>(me, null, R.layout.pop_listview);
		// 菜单项选择处理
		rightMenus
				.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<String>() {
					@Override
					public void onItemSelected(View view, int position,
							MenuItem<String> result) {
						// Every share target uses the same derived values, so they are computed
						// once before the switch on the item id.
						if (result != null) {
							// 话题内容文本
							String topicContent = (String) data.get("topicContent");
							// 避免内容为空时抛出空指针异常
							if (topicContent == null) {
								topicContent = "";
							}
							String topicImg = (String) data.get("topicImg");
							// 话题视频图片
							String topicVideoImg = (String) data.get("topicVideoImg");
							String url = null;
							// 话题ID
							String topicId = (String) data.get("topicId");

							// A video cover image wins over still images; for stills only the
							// first "*"-separated name is used, so "a*b" becomes "a_big.jpg"
							// before PXUtils.getUrl.
							if (StringUtils.isNotBlank(topicVideoImg)) {
								url = PXUtils.getUrl(topicVideoImg);
							} else if (StringUtils.isNotBlank(topicImg)) {
								String[] topicImgs = topicImg.split("\\*");
								url = PXUtils.getUrl(topicImgs[0]
										+ "_big.jpg");
							}
							// 根据点击项的ID值判断所分享的选项
							switch (result.getId()) {
							// Cases 2 and 3 build the same QQWBPush, and push is kept in the field
							// so onActivityResult can forward results to it; only the share method
							// called differs.
							case 2:
								push = new QQWBPush(
										me,
										"我喜欢了乐享圈上的话题，很有意思哦",
										"乐享圈话题",
										"http://www.topics.example/topic/" + topicId,
										topicContent,
										url,
										"来自乐享圈",
										"http://www.topics.example/topic/" + topicId);
								push.share();
								break;
							case 3:
								push = new QQWBPush(
										me,
										"我喜欢了乐享圈上的话题，很有意思哦",
										"乐享圈话题",
										"http://www.topics.example/topic/" + topicId,
										topicContent,
										url,
										"来自乐享圈",
										"http://www.topics.example/topic/" + topicId);
								push.shareQzone();
								break;
							case 4:
								// 分享到我的空间时，点击时候调用数据处理逻辑
								new AsyncFormAction(me, R.id.listview) {
									@Override
									public boolean start() {
										setUrl("http://www.topics.example/pxs/topic/TopicController/addReprint.htm");
										addParam("topicId", String.valueOf((data.get("topicId"))));
										return super.start();
									}

									@Override
									public void handle(HashMap<String, Object> result) {
										MessageBox.toast(me, "分享成功。");
									}
								}.start();
								break;
							case 5:
								// Both chat shares require login and send the user to
								// LoginActivity otherwise.
								if (ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN) {
									WxUtil wx = new WxUtil();
									Bitmap thumb = null;
									// The thumbnail comes from the local image cache and is scaled
									// to 90 by 90; if the url is set but the file is not cached,
									// thumb stays null, and the app icon is used only when there
									// is no url at all.
									if (url != null) {
										String fileName = PXUtils.getLocalFileName(url);
										File imgFile = new File(ZenvavanContext.getImgCacheDir(),
												fileName);
										if (imgFile != null && imgFile.exists()) {
											thumb = wx.getBitmap(imgFile.getAbsolutePath());
											thumb = ImageUtil.zoomBitmap(thumb, 90, 90);
										}
									} else {
										thumb = BitmapFactory.decodeResource(getResources(),
												R.drawable.wjt_icon);
									}

									wx.shareByWXToSpace(me,
											"http://www.topics.example/topic/" + topicId,
											"我喜欢了乐享圈上的话题,很有意思哦", topicContent, thumb, 1);
								} else {
									LoginActivity.showActivity(me);
								}
								break;
							case 6:
								if (ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN) {
									WxUtil wx = new WxUtil();
									Bitmap thumb = null;
									if (url != null) {
										String fileName = PXUtils.getLocalFileName(url);
										File imgFile = new File(ZenvavanContext.getImgCacheDir(),
												fileName);
										if (imgFile != null && imgFile.exists()) {
											thumb = wx.getBitmap(imgFile.getAbsolutePath());
											thumb = ImageUtil.zoomBitmap(thumb, 90, 90);
										}
									} else {
										thumb = BitmapFactory.decodeResource(getResources(),
												R.drawable.wjt_icon);
									}

									// Identical to case 5 except for the last argument, 0 here and
									// 1 there.
									wx.shareByWXToSpace(me,
											"http://www.topics.example/topic/" + topicId,
											"我喜欢了乐享圈上的话题,很有意思哦", topicContent, thumb, 0);
								} else {
									LoginActivity.showActivity(me);
								}
								break;
							}
						}
					}
				});
		ArrayList<MenuItem<String>> menuDatas = new ArrayList<MenuItem<String>>();
		menuDatas.add(new MenuItem<String>(2, "分享到腾讯微博", R.drawable.qq_1));
		menuDatas.add(new MenuItem<String>(3, "分享到腾讯空间", R.drawable.qq_1));
		// The id is compared as text, so a numeric userId still matches the string uid.
		if (!PXUtils.getUid(me).equals("" + data.get("userId")))
			menuDatas.add(new MenuItem<String>(4, "分享到我的空间", 0));
		menuDatas.add(new MenuItem<String>(5, "分享到微信好友", R.drawable.wx_1));
		menuDatas.add(new MenuItem<String>(6, "分享到微信朋友圈", R.drawable.wx_1));
		rightMenus.setData(menuDatas);
	}

	// 提交方法
	private void submit(final String text, final String filename) {
		// 创建一个异步请求对象
		new AsyncFormAction(me,
				R.id.listview, new RequestModel(true)) {
			// 异步请求
			@Override
			public boolean start() {
				// 未选中回复对象时发表评论
				if (adapter.selUid == null) {
					// With no selected user the text or audio is posted as a new comment;
					// otherwise it goes to the reply endpoint with the selected user and comment
					// ids.
					setUrl("http://www.topics.example/pxs/topic/TopicCommentController/addTopicComment.htm");
				} else {
					// 当用户和评论id不为空的情况下，实现回复
					setUrl("http://www.topics.example/pxs/topic/TopicCommentController/addTopicCommentReply.htm");
					addParam("toUid", adapter.selUid);
					addParam("commentId", adapter.selCommentId);
				}
				addParam("topicId",
						String.valueOf(data.get("topicId")));
				// 判断文件路径是否为空，也就是判断音频是否选择
				if (filename != null) {
					addParam("audio", new File(filename));
					addParam("audioSize", "" + PXUtils.getSecond(filename));
				} else if (text != null && text.length() != 0) {
					addParam("content", String.valueOf(text));
				} else {
					MessageBox.alert(me, "请输入内容。");
					return false;
				}
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// On success the reply state and input panel are reset, and onSlideDown reloads so
				// the new comment appears.
				adapter.clear();
				closeReply();
				tool.closePanel();
				MessageBox.toast(me, "操作成功.");
				mListView.onSlideDown();
				tool.clearText();
			}
		}.start();
	}

	// 通过at视图添加用户头像的方法
	private void createWaringIcon(ViewGroup viewGroup, String[] towarns) {
		// 判断@用户数组是否为空
		if (towarns != null) {
			// foreach循环遍历@用户的warnId值
			for (final String warnId : towarns) {
				// 圆角头像
				RoundAngleImageView imageView = new RoundAngleImageView(me);			
				imageView.roundWidth = 5;
				imageView.roundHeight = 5;
				
				imageView.setImageResource(R.drawable.user_head);
				// Each entry goes through Long.valueOf, so every mentioned id must be a decimal
				// number; the default head image shows until the icon is loaded.
				ZenvavanContext.loadSDCardIcon(me, imageView, PXUtils.getHeaderUrl(Long.valueOf(warnId)));
				// Avatars are 32 dp square with 5 px of margin on each side and are appended in
				// the order the ids were given.
				int m = PhoneUtils.DpToPix(me, 32);
				LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(m,m);
				lp.setMargins(5, 0, 5, 0);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				viewGroup.addView(imageView);
				// 单击事件监听
				final String uid = "" + warnId;
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HomeOtherActivity.show(me, uid, R.id.listview);
					}
				});
			}
		}
	}

	// 初始化数据的方法
	private void initData() {
		// 当前页面的HashMap集合数据为空时，页面退出。
		if (data.isEmpty()) {
			// An empty topic map leaves nothing to show, so the screen closes without filling any
			// view.
			me.finish();
		} else {
			// 获取当前HashMap集合的userId值
			String userId = StringUtils.chagneToString(data.get("userId"));
			// 当前用户的头像地址(自动拼接）
			String url = PXUtils.getHeaderUrl(Long.valueOf(userId));
			// 把获取到的用户头像放到控件中显示
			ZenvavanContext.loadSDCardIcon(me, authorIcon, url);

			// 作者文本
			String authorName = StringUtils.chagneToString(data.get("nickname"));
			// 获取当前页面作者的值，显示到控件中
			authorText.setText(authorName);
			// 时间控件值格式化
			try {
				Date date = PXUtils.simpleDf.parse(StringUtils
						.chagneToString(data.get("topicCreatetime")));
				tvCreatetime.setText(PXUtils.parseTime(date));
			} catch (ParseException e) {
				// If the stored time does not parse, the time text is left as the layout set it
				// and the error is only printed.
				e.printStackTrace();
			}

			// 获取@的人
			String warnString = StringUtils.chagneToString(data.get("topicToUsers"));
			// 返回人员数组
			String[] towarns = warnString.split("\\*");
			// 当数据存在的情况下，调用createWaringIcon（）方法
			if (StringUtils.isNotBlank(warnString) && towarns != null && towarns.length > 0) {
				createWaringIcon(warnClient, towarns);
			} else {
				wranPanel.setVisibility(View.GONE);
			}

			String extInfo = (String) data.get("extInfo");
			// 获取话题图片
			String topicImg = (String) data.get("topicImg");
			// 话题视频图片
			String topicVideoImg = (String) data.get("topicVideoImg");
			// 话题视频地址
			String videoUrl = (String) data.get("topicVideo");
			// 话题语音文件
			final String topicAudio = (String) data.get("topicAudio");
			String[] imges = null;

			// 判断图片是否为空
			if (StringUtils.isNotBlank(topicImg)) {
				// 以*作为分隔符分隔
				imges = topicImg.split("\\*");
				// Each image name gets the large suffix, so "p1*p2" becomes "p1_big.jpg" and
				// "p2_big.jpg"; imges stays null when there are no images.
				for (int i = 0; i < imges.length; i++) {
					String s = imges[i];
					imges[i] = s + "_big.jpg";
				}
			}
			// 话题视频图片不为空的情况
			if (StringUtils.isNotBlank(topicVideoImg)) {
				topicVideoImg += "_big.jpg";
			}

			multPanel.initData(extInfo, imges, topicVideoImg, videoUrl,
					topicAudio);
			// 设置多媒体面板的语音播放监听
			multPanel
					.setAudioPlayListener(new MultimediaPanel.AudioPlayListener() {
						@Override
						public void doPlay(View view, ProgressBar audioPb,
								TextView playTime, ImageView audioIcon,
								ImageView audioIcon2, ProgressBar loadPb) {
							// The header player always plays the topic's own audio field, whatever
							// view raised the event.
							String url = topicAudio;
							// 调用声音播放
							me.palyer(view, url, audioPb, playTime, audioIcon,
									audioIcon2, loadPb);
						}
					});

			String reprintNum = (String) data.get("reprintNum");
			// The counts are filled here only when present; reflash later overwrites both with the
			// values from each comment response.
			if (StringUtils.isNotEmpty(reprintNum))
				reprintCount.setText("转载 " + reprintNum);

			String commentNum = (String) data.get("commentNum");
			if (StringUtils.isNotEmpty(commentNum))
				commentCount.setText("评论 " + commentNum);

			// 话题内容文本
			String topicContent = (String) data.get("topicContent");
			if (StringUtils.isNotEmpty(topicContent)) {
				content.setVisibility(View.VISIBLE);
				// Content is converted by PXUtils.getFaceText before display, and the view is
				// hidden entirely when there is no content.
				content.setText(PXUtils.getFaceText(me, topicContent));
			} else {
				content.setVisibility(View.GONE);
			}
		}
	}

	public void onMore(int direction) {
	}

	public void onRefresh(int derection) {
	}

	/**
	 * Direction 2 asks for comments newer than the first held row, and starts from two minutes ago
	 * (120000 ms) when none are held; any other direction asks for rows older than the last held
	 * row, with a null time when the list is empty.
	 */
	private void reflash(final int direction) {
		String str = null;
		if (direction == 2) {
			if (datas.isEmpty()) {
				Date date = new Date(System.currentTimeMillis() - 1000 * 60 * 2);
				str = PXUtils.simpleDf.format(date);
			} else {
				str = (String) datas.get(0).get("createtime");
			}
		} else {
			if (!datas.isEmpty()) {
				str = (String) datas.get(datas.size() - 1).get("createtime");
			}
		}
		final String time = str;
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				// 话题评论URL
				setUrl("http://www.topics.example/pxs/topic/TopicCommentController/getTopicComment.htm");
				// 话题ID
				addParam("topicId", String.valueOf(data.get("topicId")));
				// 时间
				addParam("time", time);
				// 分页标志
				addParam("direction", "" + direction);
				// 每页结果数
				addParam("results", "10");
				// If the request was not started, the refresh is still completed at the current
				// position so the pull indicator does not stay open; start reports true either
				// way.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(direction);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// This local datas holds only the new page; me.datas is the field with the rows
				// already shown.
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				String commentNum = StringUtils
						.chagneToString(result.get("commentNum"));
				String reprintNum = StringUtils
						.chagneToString(result.get("reprintNum"));
				commentCount.setText("评论 " + commentNum);
				reprintCount.setText("转载 " + reprintNum);
				if (direction == 2) {
					// For newer rows the selection moves down by the number received, so the row
					// that was at the top stays visible.
					oldPostion = mListView.getFirstVisiblePosition() + datas.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = datas.size();
					// For older rows the target is the old size while the total fits in 30;
					// otherwise 30 minus the page size, so 25 held and 10 received gives 20.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// Rows are merged by commentId with the same 30 limit used in the position math
				// above, and the result replaces the field.
				me.datas = ListHelper.fillData(me.datas, datas,
						"commentId", 30, direction);
				me.onRefreshComplete(direction);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				// On failure or error, the current first visible row is kept and the refresh is
				// still completed, so the list is never left in its loading state.
				super.failure(result);
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(direction);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				// Unlike failure, error does not call the parent handler first.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(direction);
			}
		}.start();
	}

	// 刷新完成（下拉刷新结束时）
	private void onRefreshComplete(int direction) {
		// 刷新时，adapter会把数据填到每一项中
		adapter.setData(datas);
		// 添加完数据后，adapter会更新listView界面
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		// 保持位置不变
		mListView.setSelection(oldPostion);
	}

	// 各个组件的触发监听事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// -1 and -2 are literal ids compared alongside the resource ids.
		case -1:
			mListView.onSlideDown();
			break;
		// 分享视图
		case R.id.share: {
			int[] location = new int[2];
			View client = findViewById(R.id.share);
			client.getLocationOnScreen(location);
			float w = me.getResources().getDimensionPixelSize(
					R.dimen.share_pop_width);
			float scale = PhoneUtils.getScale(me);
			int btnW = client.getRight() - client.getLeft();
			// The arrow is placed half a button width plus 20 scaled pixels in from the popup's
			// right edge; with a width of 300, a button of 60 and a scale of 2 this gives 300 - 30
			// - 40 = 230, so the arrow spans 230 to 250.
			int start = (int) (w - btnW / 2 - 20 * scale);
			Log.i("home...", "start:" + start);

			LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) rightMenus.client
					.getLayoutParams();
			lpc.width = (int) w;
			rightMenus.client.setArrowEndX((int) (start + 10 * scale));
			rightMenus.client.setArrowStartX(start);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightMenus.panel
					.getLayoutParams();
			// The popup's left margin is the first value from PhoneUtils.getDisplyer minus the
			// popup width, for example 720 - 300 = 420.
			lp.leftMargin = (int) (PhoneUtils.getDisplyer(me)[0] - w);
			rightMenus.showAtLocation(client);
			break;
		}
		// 关闭回复
		case R.id.close:
			// closeReply already clears the adapter; the notify after the second clear redraws the
			// list.
			closeReply();
			adapter.clear();
			adapter.notifyDataSetChanged();
			break;
		case R.id.cancel:
			me.finish();
			break;

		// 点击头像进入个人界面
		case R.id.author_icon:
			HomeOtherActivity.show(me,
					(String) data.get("userId"),
					R.id.author_icon);
			break;
		// 评论触发动作
		case -2:
			TopicCommentEditActivity.show(
					me,
					String.valueOf(data.get("topicId")));
			break;
		}
	}

	/**
	 * Hides the reply panel after clearing the adapter, and is also called after every successful
	 * submit.
	 */
	private void closeReply() {
		adapter.clear();
		replyPanel.setVisibility(View.GONE);
	}

	// 播放语音的方法
	private void palyer(View v, String url, final ProgressBar pb,
			final TextView tv, final ImageView icon, final ImageView icon2,
			final ProgressBar loadPb) {
		// 实例化一个文件下载的对象
		FileDownloading downloading = new FileDownloading(me, v,ZenvavanContext.getAudioCacheDir(), false);
		// 完成下载设置监听事件
		downloading.setOnComplationLoading(new FileDownloading.OnComplationLoading() {
					@Override
					public void onDownloaded(String file, boolean isNotDown) {
						
						if (loadPb != null)
							loadPb.setVisibility(View.GONE);//语音下载进度（语音正在下载,加载....）
						// A second tap on the same icon controls the existing player by its state:
						// 1 pauses, 2 resumes, 3 starts again.
						if (player != null && player.icon.equals(icon)) {
							switch (player.state) {
							case 1:
								player.pause();
								break;
							case 2:
								player.resume();
								break;
							case 3:
								player.start();
								break;
							}

						} else {

							// A different clip stops the current player unless its state is 3,
							// then a new player bound to this clip's views replaces it.
							if (player != null && player.state != 3) {
								player.stop();
							}

							player = new AudioPlayer(file, new AudioHelper(),
									pb, tv, icon, icon2);
							player.start();
						}
					}

					@Override
					public void onCancel() {

					}

					@Override
					public void progress(long count, long total) {

						if (loadPb != null)
							loadPb.setVisibility(View.VISIBLE);
						// Integer arithmetic: count 2048 with total 4 gives 2048 / 1024 = 2, times
						// 100 = 200, divided by 4 = 50, shown as "50%".
						tv.setText(count / 1024 * 100 / total + "%");
					}
				});
		downloading.start(url);
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; push is null until a share item has been chosen,
		// and a returning comment editor triggers a reload of the newest comments.
		if (resultCode == Activity.RESULT_OK) {
			// 未分享过时push为空
			if (push != null)
				push.onActivityResult(requestCode, resultCode, data);
			switch(requestCode){
			case RequestCode.COMMENT_EDIT_CODE:
				mListView.onSlideDown();
				break;
			}
		}
	}
}
