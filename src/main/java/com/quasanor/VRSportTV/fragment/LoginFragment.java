/*
 * Login screen for a D-pad device, with a phone and password form plus a WebView page opened with
 * a random state string. In one path, loadData connects SocketClient with that state; a successful
 * result "userId<nickname" is saved and opens SceneFragment. In the other path, onClick checks the
 * form, then accepts the remembered phone with its stored salted PBKDF2 string locally, or sends
 * request 2 through postRequest2, whose reply comes back in onMessageSuccess or onMessageError.
 * focusedView tracks focus by hand for D-pad movement, and loginInProgress blocks a second
 * submission until a result clears it.
 */
package com.quasanor.VRSportTV.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SocketClient;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.solrolin.framework.BaseFragment;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LoginFragment extends BaseFragment implements View.OnClickListener,View.OnFocusChangeListener {

    private LinearLayout phoneLayout;
    private LinearLayout pwdLayout;
    private EditText phoneEdit;
    private EditText pwdEdit;
    private Button loginButton;

    /**
     * The focus cycle order used by onKeyDown is phone, then password, then login button, then
     * back to phone.
     */
    private static enum CheckView{EDIT_TEXT_PHONE, EDIT_TEXT_PWD, BTN_LOGIN}
    private CheckView focusedView;

    private Dialog progressDialog;
    /**
     * Set when a local check or server request starts; cleared by the local outcome or by the
     * server reply in onMessageSuccess or onMessageError.
     */
    private boolean loginInProgress;
    /**
     * The typed password from the last click, kept so onMessageSuccess can hash it after the
     * server accepts it.
     */
    private String password;
    private WebView webView;
    private SocketClient loginManager;

    private SharedPreferences prefs;
    private BaseApplication app;

    /**
     * Creates a new dialog on each call and keeps it in progressDialog, which the message handlers
     * dismiss. loginInProgress keeps a second one from being created on top.
     */
    private void showProgressDialog(String hint) {
        LayoutInflater layoutInflater = getLayoutInflater(null);
        View layout = layoutInflater.inflate(R.layout.dialog_progress, new LinearLayout(activity));
        TextView hintTextView = (TextView) layout.findViewById(R.id.tv_content);
        hintTextView.setText(hint);
        progressDialog = new Dialog(activity, R.style.DialogStyle);
        progressDialog.setContentView(layout);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置成全屏
        }
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();  //整个界面

        lp.gravity = Gravity.CENTER;     //中间
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT; //宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;  //高度
        progressDialog.onWindowAttributesChanged(lp);

        progressDialog.setCanceledOnTouchOutside(false); //点击外面不能取消
        progressDialog.show();
    }

    private boolean isValidPhone(String phone){
        // Each alternative adds up to exactly 11 digits, for example 1+1+9 for "1[38]\d{9}" or 3+8
        // for "14[57]\d{8}". matches() needs the whole string to fit, so a number starting with
        // "12" fails.
        String phoneRegex ="1[38]\\d{9}|14[57]\\d{8}|15\\d{9}|17[3678]\\d{8}";
        Pattern pattern = Pattern.compile(phoneRegex);
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }


    /**
     * 密码只以加盐哈希"盐:哈希"保存；记住的账号把它填进密码框，登录时它与输入的密码的哈希都能通过本地校验
     */
    private static String hashPassword(String salt, String password) {
        // PBKDF2 with HMAC-SHA1, 10,000 iterations and 128-bit output, Base64 without padding. The
        // same salt and password always give the same "salt:hash" string, which is how onClick
        // re-checks a password against the stored value. A missing algorithm is rethrown as
        // IllegalStateException.
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] hash = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 128)).getEncoded();
            return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        // Assumes the phone field starts focused; loadData changes this to the button when an
        // account is remembered.
        focusedView = CheckView.EDIT_TEXT_PHONE;
        phoneLayout = findView(R.id.ly_phone);
        pwdLayout = findView(R.id.ly_pwd);
        phoneEdit = findView(R.id.edit_text_phone);
        pwdEdit = findView(R.id.edit_text_pwd);
        loginButton = findView(R.id.btn_login);
        webView = findView(R.id.webView);

        phoneEdit.setOnFocusChangeListener(this);
        pwdEdit.setOnFocusChangeListener(this);
        loginButton.setOnFocusChangeListener(this);
        loginButton.setOnClickListener(this);

        prefs = getPrefs();
        app = (BaseApplication) getApp();
        loginManager = SocketClient.getInstance();

        // 获取屏幕的宽
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The page takes 15% of the screen width at a 3:4 ratio; on a 1920-pixel-wide screen that
        // is 288 by 384 pixels.
        int width = dm.widthPixels * 15 / 100;
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.width = width;
        params.height = width * 4 / 3;
        webView.setLayoutParams(params);
        webView.getSettings().setJavaScriptEnabled(true); //支持使用javascript
        // Initial zoom of 88 percent.
        webView.setInitialScale(88);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onMessageError(Message msg) {
        switch (msg.what){
            // 2 is the request id passed to postRequest2 in onClick. On failure the guard is reset
            // and the dialog is closed so the user can try again.
            case 2:
                loginInProgress = false;
                progressDialog.dismiss();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up and down step through the cycle in opposite directions: from the password field, down
        // goes to the button and down again goes to the phone field. Left and right are consumed
        // so they do nothing.
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (focusedView){
                    case EDIT_TEXT_PHONE:
                        loginButton.requestFocus();
                        focusedView = CheckView.BTN_LOGIN;
                        break;
                    case EDIT_TEXT_PWD:
                        phoneEdit.requestFocus();
                        focusedView = CheckView.EDIT_TEXT_PHONE;
                        break;
                    case BTN_LOGIN:
                        pwdEdit.requestFocus();
                        focusedView = CheckView.EDIT_TEXT_PWD;
                        break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (focusedView){
                    case EDIT_TEXT_PHONE:
                        pwdEdit.requestFocus();
                        focusedView = CheckView.EDIT_TEXT_PWD;
                        break;
                    case EDIT_TEXT_PWD:
                        loginButton.requestFocus();
                        focusedView = CheckView.BTN_LOGIN;
                        break;
                    case BTN_LOGIN:
                        phoneEdit.requestFocus();
                        focusedView = CheckView.EDIT_TEXT_PHONE;
                        break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
        }
        return false;
    }

    @Override
    public void loadData() {

        // "pwd" holds the "salt:hash" string written after a server login, not the typed password.
        // With both values present, they are filled in and focus goes straight to the button.
        final String userPhoneRemembered = prefs.getString("phone","");
        final String userPwdRemembered = prefs.getString("pwd","");
        if (userPhoneRemembered.equals("") || userPwdRemembered.equals("")) {
            phoneEdit.setText("");
            pwdEdit.setText("");
            phoneEdit.requestFocus();
        }else {
            activity.onAccountRemembered();
            phoneEdit.setText(userPhoneRemembered);
            pwdEdit.setText(userPwdRemembered);
            loginButton.requestFocus();
            focusedView = CheckView.BTN_LOGIN;
        }

        //去掉UUID生成字符串中的"-"
        final String state = UUID.randomUUID().toString().replace("-","");
        // The same state string goes to the socket client and into the page's query string.
        loginManager.setState(state);
        loginManager.connect(new SocketClient.StateListener() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                // The result is split on '<': the first field is the user id and the second the
                // nickname. A result with no '<' throws on userInfo[1]. Toasts and navigation go
                // through postToUi.
                if (isSuccess){
                    loginManager.disconnect();
                    final String[] userInfo = result.split("<");
                    app.setUserId(userInfo[0]);
                    app.setLoggedIn(true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("userId",userInfo[0]);
                    editor.putString("nickname",userInfo[1]);
                    editor.putBoolean("isLogin",true);
                    editor.apply();
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            showToast("\u767b\u5f55\u6210\u529f");
                            activity.startFragment(SceneFragment.class);
                        }
                    });
                }else if (result.equals("false")){
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            showToast("\u670d\u52a1\u5668\u64cd\u4f5c\u5931\u8d25\uff01");
                        }
                    });
                }
            }
        });
        String url = "http://www.sport-app.example/vrbicycle/webapp/wechat_code.html?state=" + state;
        webView.loadUrl(url);
        Log.i("LoginFragment","The url state is "+state);
    }

    @Override
    public void onMessageSuccess(Message msg) {
        switch (msg.what){
            case 2:
                // A null response saves nothing and clears neither the flag nor the dialog.
                BaseResponse response = (BaseResponse) msg.obj;
                if (response != null)
                {
                    UserInfo userInfo = (UserInfo) response.getUserMessage();
                    app.setUserId(userInfo.getUserId());
                    app.setLoggedIn(true);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("userId",userInfo.getUserId());
                    editor.putString("nickname",userInfo.getUserNickName());
                    editor.putString("phone",userInfo.getUserPhone());
                    // A new random 16-byte salt is used on every successful login, so the stored
                    // string changes each time; the local check reads the salt back from the part
                    // before ':'.
                    byte[] salt = new byte[16];
                    new SecureRandom().nextBytes(salt);
                    editor.putString("pwd",hashPassword(Base64.encodeToString(salt, Base64.NO_WRAP | Base64.NO_PADDING), password));
                    // headUrl stores the logo path with the server base in front; headUrlShort
                    // stores the path alone.
                    editor.putString("headUrl","http://www.sport-app.example/vrbicycle"+userInfo.getUserLogo());
                    editor.putString("headUrlShort",userInfo.getUserLogo());
                    editor.putString("sex",userInfo.getUserSex());
                    editor.putString("age",userInfo.getUserAge());
                    editor.putString("signature",userInfo.getUserSignature());
                    editor.putInt("height",userInfo.getUserHeight());
                    editor.putInt("weight",userInfo.getUserWeight());
                    editor.putInt("levelId", userInfo.getLevelId());
                    editor.putInt("currentGrowth", userInfo.getUserGrowthValue());
                    // The total for the level is the current growth plus the experience still
                    // needed, for example 120 + 80 = 200.
                    editor.putInt("countGrowth", userInfo.getUserGrowthValue() + userInfo.getNextLevelExp());
                    editor.putBoolean("isLogin",true);
                    editor.apply();
                    showToast("\u767b\u5f55\u6210\u529f");
                    loginInProgress = false;
                    progressDialog.dismiss();
                    activity.startFragment(SceneFragment.class);
                    loginManager.disconnect();
                }
                break;
        }
    }

    @Override
    public String getTitle() {
        return "\u767b\u5f55";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public int getBackgroundRes() {
        return R.color.back_ground;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.btn_login:
                final String phone = phoneEdit.getText().toString();
                password = pwdEdit.getText().toString();
                // Checks run in order: exactly 11 characters, the number pattern, a non-empty
                // password, then at most 50 characters. The first failure shows its toast and
                // stops.
                if (phone.length() != 11){
                    showToast("\u624b\u673a\u53f7\u7801\u957f\u5ea6\u4e0d\u6b63\u786e\uff01");
                    return;
                }
                if (!isValidPhone(phone)){
                    showToast("\u65e0\u6548\u7684\u624b\u673a\u53f7\u7801\uff01");
                    return;
                }
                if (password.equals("")){
                    showToast("\u5bc6\u7801\u4e3a\u7a7a\uff01");
                    return;
                }
                if (password.length() > 50){
                    showToast("\u5bc6\u7801\u957f\u5ea6\u8fc7\u957f\uff01");
                    return;
                }

                // A click while a login is running is only logged.
                if (loginInProgress){
                    Log.w("TAG","The login button may be clicked!");
                }else {
                    loginInProgress = true;
                    String pwdSaved = prefs.getString("pwd","");
                    // && binds tighter than ||. The phone must equal the remembered one, and the
                    // password must either equal the stored string or hash with its salt to the
                    // same value. indexOf(':') > 0 needs a non-empty salt before the colon. A
                    // stored "abc:XYZ" is checked with hashPassword("abc", password).
                    if (prefs.getString("phone","").equals(phone)
                            && (pwdSaved.equals(password) || pwdSaved.indexOf(':') > 0
                            && pwdSaved.equals(hashPassword(pwdSaved.substring(0, pwdSaved.indexOf(':')), password)))
                            ){
                        // A local match still needs a network connection; neither outcome sends a
                        // server request.
                        boolean isConnect = NetworkUtil.isNetworkAvailable(activity);
                        if (isConnect){
                            showToast("\u767b\u5f55\u6210\u529f");
                            loginInProgress = false;
                            app.setLoggedIn(true);
                            activity.startFragment(SceneFragment.class);
                            loginManager.disconnect();
                        }else {
                            showToast("\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528");
                            loginInProgress = false;
                        }
                    }else {
                        showProgressDialog("\u6b63\u5728\u767b\u9646\u4e2d\u2026\u2026");
                        // 上传信息至服务器进行验证
                        ArrayList<Object> args = new ArrayList<>(9);
                        args.add(phone);//手机号
                        args.add(password);//密码

                        args.add("");
                        args.add("");
                        args.add("");

                        args.add("3");

                        // Stays empty if the package lookup fails.
                        String versionName = "";
                        PackageManager packageManager = activity.getPackageManager();
                        try {
                            PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                            versionName = packInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        args.add(versionName);

                        String manufacturer = Build.BRAND;
                        String device = Build.MODEL;
                        args.add(TextUtils.isEmpty(manufacturer) ? "" : manufacturer);
                        args.add(TextUtils.isEmpty(device) ? "" : device);
                        // The reply arrives in onMessageSuccess or onMessageError with what equal
                        // to 2.
                        postRequest2(2, args);
                    }
                }
                break;
        }
    }

    /**
     * 销毁当前Fragment
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the socket connection opened in loadData when the fragment is destroyed.
        loginManager.disconnect();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only changes the highlighted backgrounds. The focused field or button gets the checked
        // style and loses it again when focus moves away.
        switch (v.getId()){
            case R.id.edit_text_phone:
                if (hasFocus){
                    phoneLayout.setBackgroundResource(R.drawable.shape_stroke_check);
                }else {
                    phoneLayout.setBackgroundResource(R.drawable.shape_stroke_no_check);
                }
                break;
            case R.id.edit_text_pwd:
                if (hasFocus){
                    pwdLayout.setBackgroundResource(R.drawable.shape_stroke_check);
                }else {
                    pwdLayout.setBackgroundResource(R.drawable.shape_stroke_no_check);
                }
                break;
            case R.id.btn_login:
                if (hasFocus){
                    v.setBackgroundResource(R.drawable.shape_theme_button_check);
                }else {
                    v.setBackgroundColor(getColor(R.color.theme_color));
                }
                break;
        }
    }
}
