/*
 * Maps each integer request flag to three things this provider overrides: the endpoint address
 * (getUrl), the ordered form fields built from a positional argument list (buildParams), and the
 * typed Gson parse of the reply (buildResult). Each method switches on the flag on its own, so
 * argument positions, field names and reply type only line up when the same flag is used for all
 * three. describeFlag turns a flag into a readable label that appears only in log lines. A flag
 * with no case gives an empty URL, an empty parameter map and a null result. The only shared state
 * is the log tag.
 */
package com.quasanor.VRSportTV.application;

import android.util.Log;

import com.quasanor.VRSportTV.httpbean.AgreeAddFriend;
import com.quasanor.VRSportTV.httpbean.AppVersionInfo;
import com.quasanor.VRSportTV.httpbean.ClickLikeInfo;
import com.quasanor.VRSportTV.httpbean.Comment;
import com.quasanor.VRSportTV.httpbean.Dynamic;
import com.quasanor.VRSportTV.httpbean.FeedbackInfo;
import com.quasanor.VRSportTV.httpbean.FitSceneInfo;
import com.quasanor.VRSportTV.httpbean.FriendRequest;
import com.quasanor.VRSportTV.httpbean.GameOneInfo;
import com.quasanor.VRSportTV.httpbean.GameTwoInfo;
import com.quasanor.VRSportTV.httpbean.Instruction;
import com.quasanor.VRSportTV.httpbean.OfflineData;
import com.quasanor.VRSportTV.httpbean.RankingInfo;
import com.quasanor.VRSportTV.httpbean.SceneType;
import com.quasanor.VRSportTV.httpbean.SimpleRankingInfo;
import com.quasanor.VRSportTV.httpbean.SportRecord;
import com.quasanor.VRSportTV.httpbean.TwoSceneInfo;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.google.gson.reflect.TypeToken;
import com.solrolin.framework.ApiProvider;
import com.solrolin.framework.Result;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds no state beyond the log tag, so one instance can serve every flag. All behaviour sits in
 * three overridden switches, and these must stay consistent per flag when a flag is added or
 * changed.
 */
public class ApiRequestHelper extends ApiProvider {

	/**
	 * Log tag for the URL, parse and error lines alike. Log filters must match this text, which
	 * differs from the class name.
	 */
	private final String tag = "ParseUtils";

	/**
	 * Builds a log label for a flag. Labels for 1 to 11 begin with the flag number and later ones
	 * do not. Any flag without a case falls through to its bare number, so 99 becomes "99".
	 */
	private String describeFlag(int urlFlag) {
		switch (urlFlag) {

		case 1:
			return "1注册";
		case 2:
			return "2登录";
		case 3:
			return "3获取所有场景类型";
		case 4:
			return "4获取最热门场景列表";
		case 5:
			return "5按场景类型获取场景列表";
		case 6:
			return "6上传图片";
		case 7:
			return "7获取验证码";
		case 8:
			return "8修改个人信息";
		case 9:
			return "9意见反馈";
		case 10:
			return "10获取用户信息";
		case 11:
			return "11查询某一场景";
		case 12:
			return "获取运动记录";
		case 13:
			return "获取使用说明";
		case 14:
			return "获取最新运动记录";
		case 15:
			return "开始运动";
		case 16:
			return "结束运动";
		case 17:
			return "获取2D场景列表";
		case 18:
			return "查询某一2D场景";
		case 19:
			return "获取好友请求";
		case 20:
			return "发送好友请求";
		case 21:
			return "获取所有好友";
		case 22:
			return "获取头像昵称";
		case 23:
			return "同意好友请求";
		case 24:
			return "获取动态信息";
		case 25:
			return "发布动态信息";
		case 26:
			return "删除好友请求";
		case 27:
			return "获取推荐好友列表";
		case 28:
			return "裁剪图片";
		case 29:
			return "点赞";
		case 30:
			return "获取点赞用户列表";
		case 31:
			return "获取评论列表";
		case 32:
			return "发表评论";
		case 33:
			return "获取好友信息";
		case 34:
			return "获取离线场景信息";
		case 35:
			return "获取竞速游戏关卡信息";
		case 36:
			return "获取射击游戏关卡信息";
		case 37:
			return "解锁竞速游戏关卡";
		case 38:
			return "解锁射击游戏关卡";
		case 39:
			return "删除好友";
		case 40:
			return "第三方注册";
		case 41:
			return "第三方登录";
		case 42:
			return "保存运动记录";
		case 43:
			return "获取今日总里程排名-仅前20名";
		case 44:
			return "获取本周总里程排名-仅前20名";
		case 45:
			return "获取总里程排名-仅前20名";
		case 46:
			return "离线保存运动记录";
		case 47:
			return "保存蓝牙设备记录";
		case 48:
			return "检查蓝牙设备合法性";
		case 49:
			return "获取某场景当天排名";
		case 50:
			return "获取某场景总排名";
		case 51:
			return "获取用户信息并传递版本号";
		case 52:
			return "获取最低版本信息";
		case 53:
			return "用户总里程数排行榜";
		case 54:
			return "查询某一TV2D场景";
		case 55:
			return "获取排行数据";
		}
		return String.valueOf(urlFlag);
	}

	/**
	 * 根据urlFlag把JSON解析为对应的结果对象
	 * 
	 * @param urlFlag
	 * @param json
	 * @return 未知的urlFlag返回null
	 */
	@Override
	public Result buildResult(int urlFlag, String json) {
		// Logs the whole reply body before parsing, so a parse failure below can be matched to the
		// exact text received.
		Log.d(tag, "urlFlag=" + describeFlag(urlFlag) + " JSON=" + json);
		// Stays null when no case matches, which is how an unknown flag reaches the caller as null
		// rather than as an exception.
		Result object = null;
		try {
			// Each case picks the generic type that Gson needs. The anonymous TypeToken subclass
			// keeps the full BaseResponse<...> parameter at runtime, which a plain class literal
			// would lose to erasure. Flags that share a reply shape fall through to a single
			// parse.
			switch (urlFlag) {
			case 3:
				object = fromJson(json, new TypeToken<BaseResponse<List<SceneType>>>() {
				}.getType());
				break;
			case 1:
				// 1注册

			case 2:
				// 2登录

			case 8:
				// 8修改个人信息

			case 10:
				// 10获取用户信息

			case 22:
				// 22获取头像昵称

			case 40:
				// 40第三方注册

			case 41:
				// 41第三方登录

			case 51:

				// Every account-style reply parses to one UserInfo, from register, login and
				// profile update through to the version-aware user fetch of flag 51.
				object = fromJson(json, new TypeToken<BaseResponse<UserInfo>>() {
				}.getType());
				break;
			case 17:
				// 17获取2D场景列表

				object = fromJson(json, new TypeToken<BaseResponse<List<TwoSceneInfo>>>() {
				}.getType());
				break;
			case 18:
				// 18查询某一2D场景
			case 54:
				// Flags 18 and 54 both return one TwoSceneInfo, so the TV scene lookup reuses the
				// plain 2D scene parse.
				object = fromJson(json, new TypeToken<BaseResponse<TwoSceneInfo>>() {
				}.getType());
				break;
			case 19:
				// 19获取好友请求

				object = fromJson(json, new TypeToken<BaseResponse<List<FriendRequest>>>() {
				}.getType());
				break;
			case 20:
				// 20发送好友请求

			case 26:
				// 26删除好友请求

			case 28:
				// 28裁剪图片

			case 29:
				// 29点赞

			case 37:
				// 37解锁竞速游戏关卡

			case 38:
				// 38解锁射击游戏关卡

			case 39:
				// 39删除好友
			case 6:
				// 6上传图片

			case 7:
				// 7获取验证码
			case 48:
				// 48检查蓝牙设备合法性
			case 47:

				// These actions share this parse because each reply carries only a plain string
				// payload: friend requests, likes, unlocking game levels, image upload and crop,
				// verification codes and the Bluetooth calls 47 and 48.
				object = fromJson(json, new TypeToken<BaseResponse<String>>() {
				}.getType());
				break;
			case 11:
				// 11查询某一场景

				object = fromJson(json, new TypeToken<BaseResponse<FitSceneInfo>>() {
				}.getType());
				break;
			case 12:
				// 12获取运动记录
			case 14:
				// 14获取最新运动记录

				object = fromJson(json, new TypeToken<BaseResponse<List<SportRecord>>>() {
				}.getType());
				break;
			case 15:
				// 15开始运动
			case 16:
 				// 16结束运动
			case 42:
				// 保存运动记录
			case 46:
				// Starting, ending, saving and offline-saving a ride all answer with a single
				// SportRecord, whereas flags 12 and 14 above return a list of them.
				object = fromJson(json, new TypeToken<BaseResponse<SportRecord>>() {
				}.getType());
				break;
			case 4:
				// 4获取最热门场景列表
			case 5:
				// 5按场景类型获取场景列表
				object = fromJson(json, new TypeToken<BaseResponse<List<FitSceneInfo>>>() {
				}.getType());
				break;
			case 9:
				// 9意见反馈

				object = fromJson(json, new TypeToken<BaseResponse<FeedbackInfo>>() {
				}.getType());
				break;
			case 13:
				// 13获取使用说明

				object = fromJson(json, new TypeToken<BaseResponse<Instruction>>() {
				}.getType());
				break;
			// The three mileage rankings return a list of UserInfo. Flags 21, 27 and 55 below have
			// the same shape but are parsed in a separate case.
			case 43:
				// 43获取今日总里程排名-仅前20名

			case 44:
				// 44获取本周总里程排名-仅前20名

			case 45:
				// 45获取总里程排名-仅前20名

				object = fromJson(json, new TypeToken<BaseResponse<List<UserInfo>>>() {
				}.getType());
				break;
			case 23:
				// 23同意好友请求
				object = fromJson(json, new TypeToken<BaseResponse<AgreeAddFriend>>() {
				}.getType());
				break;
			case 27:
				// 27获取推荐好友列表
			case 21:
				// 21获取所有好友
			case 55:
				// 55获取排行数据
				object = fromJson(json, new TypeToken<BaseResponse<List<UserInfo>>>() {
				}.getType());
				break;
			case 24:
				// 24获取动态信息

				object = fromJson(json, new TypeToken<BaseResponse<List<Dynamic>>>() {
				}.getType());
				break;
			// Flag 33 falls through to this Dynamic parse, so a friend-info reply is read as a
			// single Dynamic, the same as a newly published post.
			case 25:
				// 25发布动态信息

			case 33:
				// 获取好友信息

				object = fromJson(json, new TypeToken<BaseResponse<Dynamic>>() {
				}.getType());
				break;
			case 30:
				// 30获取点赞用户列表

				object = fromJson(json, new TypeToken<BaseResponse<List<ClickLikeInfo>>>() {
				}.getType());
				break;
			case 31:
				// 31获取评论列表

				object = fromJson(json, new TypeToken<BaseResponse<List<Comment>>>() {
				}.getType());
				break;
			case 32:
				// 32发表评论

				object = fromJson(json, new TypeToken<BaseResponse<Comment>>() {
				}.getType());
				break;
			case 34:
				// 获取离线场景信息

				object = fromJson(json, new TypeToken<BaseResponse<OfflineData>>() {
				}.getType());
				break;
			case 35:
				// 获取竞速游戏关卡信息

				object = fromJson(json, new TypeToken<BaseResponse<List<GameOneInfo>>>() {
				}.getType());
				break;
			case 36:
				// 获取射击游戏关卡信息

				object = fromJson(json, new TypeToken<BaseResponse<List<GameTwoInfo>>>() {
				}.getType());
				break;
			// The per-scene day and total rankings use RankingInfo. Flag 53 below uses the
			// separate SimpleRankingInfo type instead.
			case 49:
				// 获取某场景当天排名
			case 50:
				// 获取某场景总排名
				object = fromJson(json, new TypeToken<BaseResponse<List<RankingInfo>>>() {
				}.getType());
				break;
			case 52:
				// 获取最低版本信息
				object = fromJson(json, new TypeToken<BaseResponse<AppVersionInfo>>() {
				}.getType());
				break;

			case 53:
				object = fromJson(json, new TypeToken<BaseResponse<List<SimpleRankingInfo>>>() {
				}.getType());
				break;

			}

		} catch (Exception e) {
			// Reached on any failure while parsing into the typed shape. Only the flag is logged
			// here, because the body was already logged above.
			Log.e(tag, "There are some error when change JSON to Object ,the urlFlag=" + urlFlag);
			// The second attempt reads the same body as BaseResponse<String>. A reply that carries
			// an error text instead of the expected data therefore still reaches the caller as a
			// Result.
			try {
				object = fromJson(json, new TypeToken<BaseResponse<String>>() {
				}.getType());
			} catch (Exception e1) {
				// Not even a reply with a text message: handled as a failed request.
				object = fromJson("{\"result\":\"fail\",\"msg\":\"服务器内部错误！\"}", new TypeToken<BaseResponse<String>>() {
				}.getType());
			}
		}

		// The value is one of four things: the typed parse, the string-payload fallback, the fixed
		// failure reply, or null for a flag with no case.
		return object;
	}

	/**
	 * 根据urlFlag返回请求地址
	 * 
	 * @param urlFlag
	 * @return 未知的urlFlag返回空字符串
	 */
	@Override
	public String getUrl(int urlFlag) {
		// Starts empty, so any flag without a case, including 0 or a negative number, is returned
		// as an empty string.
		String url = "";
		// Every address carries an action and a vcode query parameter. Flags 52 and 53 use
		// different path segments from the rest, and 52 also uses a different first query key, so
		// a new flag should not assume the common prefix.
		switch (urlFlag) {
		case 1:
			url = "https://www.vrcycle-server.example/vrbicycle/app!register.action?app=api&action=register&vcode=YOUR_VCODE";
			break;
		case 2:
			url = "https://www.vrcycle-server.example/vrbicycle/app!login.action?app=api&action=login&vcode=YOUR_VCODE";
			break;
		case 3:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getVrType.action?app=api&action=getVrType&vcode=YOUR_VCODE";
			break;
		case 4:
			url = "http://www.vrcycle-server.example/vrbicycle/app!heatVrScenes.action?app=api&action=heatVrScenes&vcode=YOUR_VCODE";
			break;
		case 5:
			url = "http://www.vrcycle-server.example/vrbicycle/app!typeVrScenes.action?app=api&action=typeVrScenes&vcode=YOUR_VCODE";
			break;
		case 6:
			url = "http://www.vrcycle-server.example/vrbicycle/app!uploadImg.action?app=api&action=uploadImg&vcode=YOUR_VCODE";
			break;
		case 7:
			url = "http://www.vrcycle-server.example/vrbicycle/app!smsVerification.action?app=api&action=smsVerification&vcode=YOUR_VCODE";
			break;
		case 8:
			url = "https://www.vrcycle-server.example/vrbicycle/app!modify.action?app=api&action=modify&vcode=YOUR_VCODE";
			break;
		case 9:
			url = "http://www.vrcycle-server.example/vrbicycle/app!feedback.action?app=api&action=feedback&vcode=YOUR_VCODE";
			break;
		case 10:
			url = "http://www.vrcycle-server.example/vrbicycle/app!userMsg.action?app=api&action=userMsg&vcode=YOUR_VCODE";
			break;
		case 11:
			url = "http://www.vrcycle-server.example/vrbicycle/app!query.action?app=api&action=query&vcode=YOUR_VCODE";
			break;
		case 12:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getDayOfRecord.action?app=api&action=getDayOfRecord&vcode=YOUR_VCODE";
			break;
		case 13:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getManualInstruction.action?app=api&action=getManualInstruction&vcode=YOUR_VCODE";
			break;
		case 14:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getSportsRecord.action?app=api&action=getSportsRecord&vcode=YOUR_VCODE";
			break;
		case 15:
			url = "http://www.vrcycle-server.example/vrbicycle/app!startRecord.action?app=api&action=startRecord&vcode=YOUR_VCODE";
			break;
		case 16:
			url = "http://www.vrcycle-server.example/vrbicycle/app!endRecord.action?app=api&action=endRecord&vcode=YOUR_VCODE";
			break;
		case 17:
			url = "http://www.vrcycle-server.example/vrbicycle/app!heatTwoScenes.action?app=api&action=heatTwoScenes&vcode=YOUR_VCODE";
			break;
		case 18:
			url = "http://www.vrcycle-server.example/vrbicycle/app!queryTwoScenes.action?app=api&action=queryTwoScenes&vcode=YOUR_VCODE";
			break;
		case 19:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getFriendRequest.action?app=api&action=getFriendRequest&vcode=YOUR_VCODE";
			break;
		case 20:
			url = "http://www.vrcycle-server.example/vrbicycle/app!saveFriendRequest.action?app=api&action=saveFriendRequest&vcode=YOUR_VCODE";
			break;
		case 21:
			url = "http://www.vrcycle-server.example/vrbicycle/app!queryFriend.action?app=api&action=queryFriend&vcode=YOUR_VCODE";
			break;
		case 22:
			url = "http://www.vrcycle-server.example/vrbicycle/app!queryByPhone.action?app=api&action=queryByPhone&vcode=YOUR_VCODE";
			break;
		case 23:
			url = "http://www.vrcycle-server.example/vrbicycle/app!addFriend.action?app=api&action=addFriend&vcode=YOUR_VCODE";
			break;
		case 24:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getAllCommunity.action?app=api&action=getAllCommunity&vcode=YOUR_VCODE";
			break;
		case 25:
			url = "http://www.vrcycle-server.example/vrbicycle/app!releaseMsg.action?app=api&action=releaseMsg&vcode=YOUR_VCODE";
			break;
		case 26:
			url = "http://www.vrcycle-server.example/vrbicycle/app!deleteRequest.action?app=api&action=deleteRequest&vcode=YOUR_VCODE";
			break;
		case 27:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getRecommendFriends.action?app=api&action=getRecommendFriends&vcode=YOUR_VCODE";
			break;
		case 28:
			url = "http://www.vrcycle-server.example/vrbicycle/app!cutImg.action?app=api&action=cutImg&vcode=YOUR_VCODE";
			break;
		case 29:
			url = "http://www.vrcycle-server.example/vrbicycle/app!clickLike.action?app=api&action=clickLike&vcode=YOUR_VCODE";
			break;
		case 30:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getClickLike.action?app=api&action=getClickLike&vcode=YOUR_VCODE";
			break;
		case 31:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getComment.action?app=api&action=getComment&vcode=YOUR_VCODE";
			break;
		case 32:
			url = "http://www.vrcycle-server.example/vrbicycle/app!comment.action?app=api&action=comment&vcode=YOUR_VCODE";
			break;
		case 33:
			url = "http://www.vrcycle-server.example/vrbicycle/app!queryUserMsg.action?app=api&action=queryUserMsg&vcode=YOUR_VCODE";
			break;
		case 34:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getScenesByPath.action?app=api&action=getScenesByPath&vcode=YOUR_VCODE";
			break;
		case 35:
			url = "http://www.vrcycle-server.example/vrbicycle/app!queryUserGame.action?app=api&action=queryUserGame&vcode=YOUR_VCODE";
			break;
		case 36:
			url = "http://www.vrcycle-server.example/vrbicycle/app!queryUserGoldGame.action?app=api&action=queryUserGoldGame&vcode=YOUR_VCODE";
			break;
		case 37:
			url = "http://www.vrcycle-server.example/vrbicycle/app!updateUserGame.action?app=api&action=updateUserGame&vcode=YOUR_VCODE";
			break;
		case 38:
			url = "http://www.vrcycle-server.example/vrbicycle/app!updateUserGoldGame.action?app=api&action=updateUserGoldGame&vcode=YOUR_VCODE";
			break;
		case 39:
			url = "http://www.vrcycle-server.example/vrbicycle/app!deleteFriend.action?app=api&action=deleteFriend&vcode=YOUR_VCODE";
			break;
		case 40:
			url = "http://www.vrcycle-server.example/vrbicycle/app!thirdRegister.action?app=api&action=thirdRegister&vcode=YOUR_VCODE";
			break;
		case 41:
			url = "http://www.vrcycle-server.example/vrbicycle/app!thirdLogin.action?app=api&action=thirdLogin&vcode=YOUR_VCODE";
			break;
		case 42:
			url = "http://www.vrcycle-server.example/vrbicycle/app!saveOnceRecord.action?app=api&action=saveOnceRecord&vcode=YOUR_VCODE";
			break;
		case 43:
			url = "http://www.vrcycle-server.example/vrbicycle/app!todayMileage.action?app=api&action=todayMileage&vcode=YOUR_VCODE";
			break;
		case 44:
			url = "http://www.vrcycle-server.example/vrbicycle/app!weekMileage.action?app=api&action=weekMileage&vcode=YOUR_VCODE";
			break;
		case 45:
			url = "http://www.vrcycle-server.example/vrbicycle/app!totalMileage.action?app=api&action=totalMileage&vcode=YOUR_VCODE";
			break;
		case 46:
			url = "http://www.vrcycle-server.example/vrbicycle/app!saveOfflineRecord.action?app=api&action=saveOfflineRecord&vcode=YOUR_VCODE";
			break;
		case 47:
			url = "http://www.vrcycle-server.example/vrbicycle/app!blueRecord.action?app=api&action=blueRecord&vcode=YOUR_VCODE";
			break;
		case 48:
			url = "http://www.vrcycle-server.example/vrbicycle/app!checkBlue.action?app=api&action=checkBlue&vcode=YOUR_VCODE";
			break;
		case 49:
			url = "http://www.vrcycle-server.example/vrbicycle/app!scenesTodayRanking.action?app=api&action=scenesTodayRanking&vcode=YOUR_VCODE";
			break;
		case 50:
			url = "http://www.vrcycle-server.example/vrbicycle/app!scenesTotalRanking.action?app=api&action=scenesTotalRanking&vcode=YOUR_VCODE";
			break;
		case 51:
			url = "http://www.vrcycle-server.example/vrbicycle/app!userVersion.action?app=api&action=userVersion&vcode=YOUR_VCODE";
			break;
		case 52:
			url = "http://www.vrcycle-server.example/vrbicycle/appPhaseII!getVersionNumber.action?appPhaseII=appPhaseII&action=getVersionNumber&vcode=YOUR_VCODE";
			break;
		case 53:
			url = "http://www.vrcycle-server.example/vrbicycle/center!userDisRanking.action?app=api&action=userDisRanking&vcode=YOUR_VCODE";
			break;
		case 54:
			url = "http://www.vrcycle-server.example/vrbicycle/app!queryTvTwoScenes.action?app=api&action=queryTvTwoScenes&vcode=YOUR_VCODE";
			break;
		case 55:
			url = "http://www.vrcycle-server.example/vrbicycle/app!getAthleticRecord.action?app=api&action=getAthleticRecord&vcode=YOUR_VCODE";
			break;
		default:
			break;
		}
		// 日志中隐去vcode
		Log.i(tag, "urlFlag=" + describeFlag(urlFlag) + " url=" + url.replaceAll("vcode=[^&]*", "vcode=***"));
		// Only the logged copy is masked. For example, "...&vcode=abc&x=1" logs as
		// "...&vcode=***&x=1", because [^&]* stops at the next ampersand. The returned url keeps
		// the real value.
		return url;
	}

	/**
	 * 根据URL返回要传入的参数
	 * 
	 * @param urlFlag
	 * @param parameter
	 * @return
	 */
	@Override
	public LinkedHashMap buildParams(int urlFlag, List<Object> parameter) {
		// LinkedHashMap keeps insertion order, so fields come out in the order they are put below.
		// The map stays empty for a flag with no case.
		LinkedHashMap params = new LinkedHashMap();

		// Each case reads the parameter list by position, so callers must pass values in exactly
		// the order of the get indices. A list shorter than the highest index read throws
		// IndexOutOfBoundsException from get. Extra trailing entries are ignored, except where the
		// list size selects picture fields.
		switch (urlFlag) {
		// Both scene rankings send the ranking type at index 0 and the scene vrId at index 1.
		case 49:
			// 获取某场景当天排名
		case 50:
			// 获取某场景总排名
			params.put("type", toStringSafe(parameter.get(0)));
			params.put("vrId", toStringSafe(parameter.get(1)));
			break;
		case 1:
			// 1注册
			params.put("userPhone", toStringSafe(parameter.get(0)));
			params.put("userPassword", toStringSafe(parameter.get(1)));
			break;
		// Login needs nine values, indices 0 to 8: credentials first, then location, mail, app
		// version and device fields.
		case 2:
			// 2登录
			params.put("userPhone", toStringSafe(parameter.get(0)));
			params.put("userPassword", toStringSafe(parameter.get(1)));
			params.put("userLongitude", toStringSafe(parameter.get(2)));
			params.put("userLatitude", toStringSafe(parameter.get(3)));
			params.put("userMailbox", toStringSafe(parameter.get(4)));
			params.put("userAppVersion", toStringSafe(parameter.get(5)));
			params.put("userAppVersionNumber", toStringSafe(parameter.get(6)));
			params.put("userPhoneBrands", toStringSafe(parameter.get(7)));
			params.put("userPhoneModel", toStringSafe(parameter.get(8)));
			break;
		// The version-aware user fetch takes userId at index 0, then type and build.
		case 51:
			params.put("userId", toStringSafe(parameter.get(0)));
			params.put("type", toStringSafe(parameter.get(1)));
			params.put("build", toStringSafe(parameter.get(2)));
			break;

		// Flag 52 takes eight values, with id first and userId last at index 7, unlike flag 51
		// where userId is at index 0.
		case 52:
			params.put("id", toStringSafe(parameter.get(0)));
			params.put("userLongitude", toStringSafe(parameter.get(1)));
			params.put("userLatitude", toStringSafe(parameter.get(2)));
			params.put("userAppVersion", toStringSafe(parameter.get(3)));
			params.put("userAppVersionNumber", toStringSafe(parameter.get(4)));
			params.put("userPhoneBrands", toStringSafe(parameter.get(5)));
			params.put("userPhoneModel", toStringSafe(parameter.get(6)));
			params.put("userId", toStringSafe(parameter.get(7)));
			break;
		case 6:
			// 6上传图片

			params.put("base64Img", toStringSafe(parameter.get(0)));
			break;
		case 7:
			// 7获取验证码

			params.put("userPhone", toStringSafe(parameter.get(0)));
			break;
		// Every profile field is put on each call, so callers pass all eleven values, indices 0 to
		// 10, even when changing only one.
		case 8:
			// 8修改个人信息

			params.put("userNickName", toStringSafe(parameter.get(0)));
			params.put("userPhone", toStringSafe(parameter.get(1)));
			params.put("userPassword", toStringSafe(parameter.get(2)));
			params.put("userLogo", toStringSafe(parameter.get(3)));
			params.put("userId", toStringSafe(parameter.get(4)));
			params.put("userWeight", toStringSafe(parameter.get(5)));
			params.put("userHeight", toStringSafe(parameter.get(6)));
			params.put("userSex", toStringSafe(parameter.get(7)));
			params.put("userAge", toStringSafe(parameter.get(8)));
			params.put("userSignature", toStringSafe(parameter.get(9)));
			params.put("mode", toStringSafe(parameter.get(10)));
			break;
		case 9:
			// 9意见反馈
			params.put("userId", toStringSafe(parameter.get(0)));
			params.put("content", toStringSafe(parameter.get(1)));
			// 按参数个数依次放入图片
			switch (parameter.size()) {
			// These cases have no breaks, so control enters at the case equal to the list size and
			// falls through down to picOne. With 5 values, for example, it puts picThree from
			// index 4, picTwo from 3 and picOne from 2. A size of 2 or less, or above 7, adds no
			// picture fields.
			case 7:
				params.put("picFive", toStringSafe(parameter.get(6)));
			case 6:
				params.put("picFour", toStringSafe(parameter.get(5)));
			case 5:
				params.put("picThree", toStringSafe(parameter.get(4)));
			case 4:
				params.put("picTwo", toStringSafe(parameter.get(3)));
			case 3:
				params.put("picOne", toStringSafe(parameter.get(2)));

			}

			break;
		case 10:
			// 10获取用户信息
		case 14:
			// 14获取最新运动记录

		case 27:
			// 27获取推荐好友列表

		case 21:
			// 21获取所有好友

		case 43:
			// 43获取今日总里程排名-仅前20名

		case 44:
			// 44获取本周总里程排名-仅前20名

		case 45:
			// 45获取总里程排名-仅前20名
			params.put("userId", toStringSafe(parameter.get(0)));
			break;
		case 11:
			// 11查询某一场景

			params.put("vrId", toStringSafe(parameter.get(0)));
			break;
		// Paged ride history takes userId, then pageNum at index 1 and pageSize at index 2.
		case 12:
			// 12获取运动记录

			params.put("userId", toStringSafe(parameter.get(0)));
			params.put("pageNum", toStringSafe(parameter.get(1)));
			params.put("pageSize", toStringSafe(parameter.get(2)));
			break;

		// Starting a ride sends the scene vrId first, then userId and type.
		case 15:
			// 15开始运动

			params.put("vrId", toStringSafe(parameter.get(0)));
			params.put("userId", toStringSafe(parameter.get(1)));
			params.put("type", toStringSafe(parameter.get(2)));
			break;
		// Ending a ride sends recordId at index 0 plus four ride statistics at indices 1 to 4,
		// where flag 15 instead sends vrId, userId and type.
		case 16:
			// 16结束运动

			params.put("recordId", toStringSafe(parameter.get(0)));
			params.put("aveSpeed", toStringSafe(parameter.get(1)));
			params.put("consumptionCalories", toStringSafe(parameter.get(2)));
			params.put("cyclingDistance", toStringSafe(parameter.get(3)));
			params.put("maximumSpeed", toStringSafe(parameter.get(4)));
			break;
		// The scene list by type needs two values, vrType and then scenesType, while the 2D list
		// of flag 17 needs only scenesType.
		case 5:
			// 5按场景类型获取场景列表
			params.put("vrType", toStringSafe(parameter.get(0)));
			params.put("scenesType", toStringSafe(parameter.get(1)));
			break;
		case 17:
			// 17获取2D场景列表

			params.put("scenesType", toStringSafe(parameter.get(0)));
			break;
		case 18:
			// 18查询某一2D场景
		case 54:
			// The 2D and TV scene lookups both send a single scenesId at index 0.
			params.put("scenesId", toStringSafe(parameter.get(0)));
			break;
		case 19:
			// 19获取好友请求

			params.put("invitedUser", toStringSafe(parameter.get(0)));
			break;
		// Sending and deleting a friend request take the invited user first and the inviting user
		// second, while flag 19 sends only the invited user.
		case 20:
			// 20发送好友请求

		case 26:
			// 26删除好友请求

			params.put("invitedUser", toStringSafe(parameter.get(0)));
			params.put("inviteUser", toStringSafe(parameter.get(1)));
			break;
		case 22:
			// 22获取头像昵称

			params.put("userPhone", toStringSafe(parameter.get(0)));
			break;
		// Agreeing to a request, fetching a friend's info and deleting a friend all send userId at
		// 0 and friendId at 1.
		case 23:
			// 23同意好友请求

		case 33:
			// 获取好友信息

		case 39:
			// 39删除好友
			params.put("userId", toStringSafe(parameter.get(0)));
			params.put("friendId", toStringSafe(parameter.get(1)));
			break;
		case 24:
			// 24获取动态信息
			params.put("pageNum", toStringSafe(parameter.get(0)));
			params.put("pageSize", toStringSafe(parameter.get(1)));
			params.put("longitude", toStringSafe(parameter.get(2)));
			params.put("latitude", toStringSafe(parameter.get(3)));
			params.put("mode", toStringSafe(parameter.get(4)));

			break;

		case 25:
			// 25发布动态信息

			params.put("userId", toStringSafe(parameter.get(0)));
			params.put("content", toStringSafe(parameter.get(1)));
			params.put("longitude", toStringSafe(parameter.get(2)));
			params.put("latitude", toStringSafe(parameter.get(3)));
			params.put("video", toStringSafe(parameter.get(4)));
			// 按参数个数依次放入图片
			switch (parameter.size()) {
			// Uses the same fall-through scheme as the feedback pictures, with pictures starting
			// at index 5 after five fixed fields. With 8 values it puts picThree from 7, picTwo
			// from 6 and picOne from 5. Exactly 5 values, or more than 14, sends no pictures.
			case 14:
				params.put("picNine", toStringSafe(parameter.get(13)));
			case 13:
				params.put("picEight", toStringSafe(parameter.get(12)));
			case 12:
				params.put("picSeven", toStringSafe(parameter.get(11)));
			case 11:
				params.put("picSix", toStringSafe(parameter.get(10)));
			case 10:
				params.put("picFive", toStringSafe(parameter.get(9)));
			case 9:
				params.put("picFour", toStringSafe(parameter.get(8)));
			case 8:
				params.put("picThree", toStringSafe(parameter.get(7)));
			case 7:
				params.put("picTwo", toStringSafe(parameter.get(6)));
			case 6:
				params.put("picOne", toStringSafe(parameter.get(5)));

			}

			break;
		case 28:
			// 28裁剪图片

			params.put("imgPath", toStringSafe(parameter.get(0)));
			break;
		case 29:
			// 29点赞

		case 31:

			// Flag 31 falls through to here, so the comment list request sends the same messageId
			// and userId pair as a like.
			params.put("messageId", toStringSafe(parameter.get(0)));
			params.put("userId", toStringSafe(parameter.get(1)));
			break;
		case 30:
			// 30获取点赞用户列表

			params.put("messageId", toStringSafe(parameter.get(0)));
			break;

		case 32:
			// 32发表评论

			params.put("messageId", toStringSafe(parameter.get(0)));
			params.put("userId", toStringSafe(parameter.get(1)));
			params.put("content", toStringSafe(parameter.get(2)));
			break;

		case 34:
			// 获取离线场景信息

			params.put("fileLocation", toStringSafe(parameter.get(0)));
			break;
		case 35:
			// 获取竞速游戏关卡信息

			params.put("userId", toStringSafe(parameter.get(0)));
			break;
		case 36:
			// 获取射击游戏关卡信息

			params.put("userId", toStringSafe(parameter.get(0)));
			break;
		case 37:
			// 解锁竞速游戏关卡

		case 38:
			// 解锁射击游戏关卡

			params.put("userId", toStringSafe(parameter.get(0)));
			params.put("gameLevelId", toStringSafe(parameter.get(1)));
			break;
		case 40:
			// 40第三方注册

			params.put("weixin", toStringSafe(parameter.get(0)));
			params.put("qq", toStringSafe(parameter.get(1)));
			params.put("mode", toStringSafe(parameter.get(2)));
			params.put("nickName", toStringSafe(parameter.get(3)));
			break;
		case 41:
			// 41第三方登录

			params.put("weixin", toStringSafe(parameter.get(0)));
			params.put("qq", toStringSafe(parameter.get(1)));
			break;
		case 42:
			// 保存运动记录
		case 46:
			// 离线保存运动记录
			params.put("time", toStringSafe(parameter.get(0)));
			params.put("aveSpeed", toStringSafe(parameter.get(1)));
			params.put("consumptionCalories", toStringSafe(parameter.get(2)));
			params.put("cyclingDistance", toStringSafe(parameter.get(3)));
			params.put("maximumSpeed", toStringSafe(parameter.get(4)));
			params.put("userId", toStringSafe(parameter.get(5)));
			params.put("type", toStringSafe(parameter.get(6)));
			// Only the offline save sends vrId, at index 7, which shifts every later field by one.
			// endDate is index 8 here but index 7 for flag 42, and sportType is index 13 here but
			// 12 there, so flag 46 needs 14 values and flag 42 needs 13.
			if (urlFlag == 46) {
				params.put("vrId", toStringSafe(parameter.get(7)));
				params.put("endDate", toStringSafe(parameter.get(8)));
				params.put("blueName", toStringSafe(parameter.get(9)));
				params.put("blueMac", toStringSafe(parameter.get(10)));
				params.put("client", toStringSafe(parameter.get(11)));

				params.put("longitudeLatitude", toStringSafe(parameter.get(12)));
				params.put("sportType", toStringSafe(parameter.get(13)));
			} else {
				params.put("endDate", toStringSafe(parameter.get(7)));
				params.put("blueName", toStringSafe(parameter.get(8)));
				params.put("blueMac", toStringSafe(parameter.get(9)));
				params.put("client", toStringSafe(parameter.get(10)));
				params.put("longitudeLatitude", toStringSafe(parameter.get(11)));
				params.put("sportType", toStringSafe(parameter.get(12)));
			}

			break;
		case 47:
			// 保存蓝牙设备记录
			params.put("blueName", toStringSafe(parameter.get(0)));
			params.put("blueMac", toStringSafe(parameter.get(1)));
			params.put("userId", toStringSafe(parameter.get(2)));
			params.put("recordType", toStringSafe(parameter.get(3)));
			params.put("param", toStringSafe(parameter.get(4)));
			break;
		case 48:
			// 检查蓝牙设备合法性
			params.put("blueName", toStringSafe(parameter.get(0)));
			params.put("blueMac", toStringSafe(parameter.get(1)));
			break;
		case 53:
			// Unlike flag 12, index 1 here is pageSize and index 2 is pageNum. Location and mode
			// follow at 3 to 5.
			params.put("userId", toStringSafe(parameter.get(0)));
			params.put("pageSize", toStringSafe(parameter.get(1)));
			params.put("pageNum", toStringSafe(parameter.get(2)));
			params.put("userLongitude", toStringSafe(parameter.get(3)));
			params.put("userLatitude", toStringSafe(parameter.get(4)));
			params.put("mode", toStringSafe(parameter.get(5)));
			break;
		case 55:
			// 55获取排行数据
			params.put("userId", toStringSafe(parameter.get(0)));
			params.put("nowDate", toStringSafe(parameter.get(1)));
			params.put("type", toStringSafe(parameter.get(2)));
			params.put("pageNum", toStringSafe(parameter.get(3)));
			params.put("pageSize", toStringSafe(parameter.get(4)));
			params.put("dateType", toStringSafe(parameter.get(5)));
			break;

		}

		// Holds the fields of the matched case only, so an unknown flag yields no form fields.
		return params;
	}
}
