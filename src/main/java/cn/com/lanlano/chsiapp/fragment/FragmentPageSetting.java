/*
 * Shows the account and settings page: a login area, a settings entry and a help entry. When the
 * view is created it first shows the logged-in panel, starts LoginCheckTask and registers
 * SettingReceiver for the "login" and "logout" broadcasts; onDestroyView undoes both.
 * LoginCheckTask posts the stored auth value from the "logindata" preferences to the login URL and
 * stores the returned CASJWC value. Its result either fills the name and account labels or clears
 * all stored login data and shows the login button. Tapping the login area reruns the check and
 * waits for its result, opening LoginActivity when it fails.
 */
package cn.com.lanlano.chsiapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.service.NetService;
import cn.com.lanlano.chsiapp.showhelp.ShowHelpActivity;
import cn.com.lanlano.chsiapp.showsetting.PushSettingActivity;

public class FragmentPageSetting extends Fragment {
	private static final String TAG = " FragmentPageSetting";
	//版本号没有次版本号时（如"11"）按0处理
	public static final int VERSION = Build.VERSION.RELEASE.split("\\.").length > 1 ? Integer.valueOf(Build.VERSION.RELEASE.split("\\.")[1]) : 0;
	public static final int RELEASE_BASE = 5;
	/**
	 * True when the major release number is below RELEASE_BASE: "4.4.2" gives true, "5.0" gives
	 * false.
	 */
	public static boolean PRE_VERSION = Integer.valueOf(Build.VERSION.RELEASE.split("\\.")[0])<RELEASE_BASE;

    private RelativeLayout cv_login,cd_setting,cd_help;
    private LinearLayout cv_login_info;
    private TextView login_name,login_account;
    private Button btn;
    private SettingReceiver mSettingReceiver;
    /**
     * Kept so that onDestroyView can cancel the check started in onCreateView.
     */
    private AsyncTask<Void, Void, Boolean> loginCheck;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
   		 Bundle savedInstanceState) {
   	 	Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_fragment_page_setting, null);
		
		btn = (Button)view.findViewById(R.id.btn_login);
        btn.setOnClickListener(Login_OnClickListener);

        login_name = (TextView)view.findViewById(R.id.login_name);
        login_account = (TextView)view.findViewById(R.id.login_account);

        cv_login = (RelativeLayout) view.findViewById(R.id.login_not);
        cv_login.setOnClickListener(Login_OnClickListener);

        cv_login_info = (LinearLayout)view.findViewById(R.id.login_info);
        
        //setting 设置项
        cd_setting = (RelativeLayout) view.findViewById(R.id.setting);
        cd_setting.setOnClickListener(Setting_OnClickListener);

        //help 帮助
        cd_help = (RelativeLayout) view.findViewById(R.id.my_help);
        cd_help.setOnClickListener(Help_OnClickListener);

        // The logged-in panel is shown before the check finishes; onLoginChecked switches to the
        // login button if the check fails.
        btn.setVisibility(View.GONE);
        cv_login_info.setVisibility(View.VISIBLE);
        cv_login.setVisibility(View.GONE);

        try{
            loginCheck = new LoginCheckTask().execute();
        }catch(Exception e){
            // If starting the task throws, the page falls back to the logged-out layout.
            btn.setVisibility(View.VISIBLE);
            cv_login_info.setVisibility(View.GONE);
            cv_login.setVisibility(View.VISIBLE);
        }
        // Registration comes after the views are bound, because the receiver changes their
        // visibility and text.
        registerMessageReceiver();
        return view;
   }
    @Override
    public void onDestroyView() {
   	// Paired with registerMessageReceiver on the same base context. Every onCreateView registers a
   	// new receiver, and starts a new check in place of the one cancelled here.
   	getActivity().getBaseContext().unregisterReceiver(mSettingReceiver);
   	// cancel(false) lets the background request finish, but AsyncTask then calls onCancelled
   	// instead of onPostExecute, so the detached views are not touched.
   	loginCheck.cancel(false);
        super.onDestroyView();
    }



    //接收登录、注销广播
    public class SettingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "onReceive intent.getAction() = " + intent.getAction());
            // The login broadcast renders the same logged-in panel as a successful LoginCheckTask.
            if (LOGIN_RECEIVED_ACTION.equals(intent.getAction())) {
            	btn.setVisibility(View.GONE);
            	cv_login.setVisibility(View.GONE);
            	CharSequence login_name_text = "";
            	// getXmText returns the text "null" when no name is stored, so the unbound-name
            	// notice appears only when an empty name is stored.
            	if(!getXmText().isEmpty())
					login_name_text = getXmText();
				else{
				    //未绑定姓名
					String str = "<span style='color:#ddd;font-size:14sp;'>姓名未绑定<small>（请到学信档案进行实名绑定）</small></span>";
					login_name_text = Html.fromHtml(str);
				}
            	login_name.setText(login_name_text);
            	login_account.setText(getString(R.string.account)+getUserText());
            	cv_login_info.setVisibility(View.VISIBLE);
			} else if (LOGOUT_RECEIVED_ACTION.equals(intent.getAction())) {
	            	btn.setVisibility(View.VISIBLE);
	            	cv_login_info.setVisibility(View.GONE);
	            	cv_login.setVisibility(View.VISIBLE);
			}
        }
    }
    
    //登陆事件的监听
    private View.OnClickListener Login_OnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	boolean loginResult = false;
        	try {
        		// get() waits for the check to finish; any exception leaves loginResult false,
        		// which opens the login screen.
        		loginResult = new LoginCheckTask().execute().get();
			} catch (Exception e) {
			}
			//重新登陆
        	if(!loginResult){
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
        	}
        }

    };
    //setting设置项的事件监听
    private View.OnClickListener Setting_OnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Opens the push settings screen with no extras.
            Intent intent = new Intent(getActivity(), PushSettingActivity.class);
            startActivity(intent);
        }
    };
    //help设置项的事件监听
    private View.OnClickListener Help_OnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ShowHelpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The help screen receives its URL and title as the extras "showUrl" and "title".
            intent.putExtra("showUrl",getString(R.string.help_url));
            intent.putExtra("title",getString(R.string.help_title));
            Log.d(TAG, "[onItemClick] , showUrl == " + getString(R.string.help_url));
            startActivity(intent);
        }
    };
	public void registerMessageReceiver() {
		mSettingReceiver = new SettingReceiver();
		IntentFilter filter = new IntentFilter();
		// The filter takes the highest system priority so that this receiver sees the two actions
		// first.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(LOGOUT_RECEIVED_ACTION);
		filter.addAction(LOGIN_RECEIVED_ACTION);		
		// Registered on the base context; onDestroyView must unregister from that same context.
		getActivity().getBaseContext().registerReceiver(mSettingReceiver,filter);
	}
	/**
	 * Action strings that login and logout broadcasters must use for SettingReceiver to react.
	 */
	public static final String LOGOUT_RECEIVED_ACTION = "logout";
	public static final String LOGIN_RECEIVED_ACTION = "login";
	
	/**
	 * 返回当前登陆的Name文本
	 * @return 用户姓名
	 */
	private String getXmText(){
		SharedPreferences sp = getActivity().getSharedPreferences("logindata", Context.MODE_PRIVATE);
		// The default is the text "null", not an empty string.
		return sp.getString("xm", "null");
	}
	
	/**
	 * 返回当前登陆的Account文本
	 * @return 用户账号
	 */
	private String getUserText(){
		SharedPreferences sp = getActivity().getSharedPreferences("logindata", Context.MODE_PRIVATE);
		
		// Shown after the account label; the text "null" appears when no username is stored.
		return sp.getString("username", "null");
	}

    /**
     * 清除auth信息和cookie
     */
	private void setAuthNull(){
		SharedPreferences sp = getActivity().getSharedPreferences("logindata", Context.MODE_PRIVATE);
		// Removes every key in "logindata", including auth, userId, xm, username and CASJWC.
		sp.edit().clear().commit();
	}
	/*
	 * 登录验证，1.获取登录auth登录信息，2.校验登录失效或有效性，
	 * 3.未失效则保存CASJWC
	 */ 
	public class LoginCheckTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return checkLogin(params);
		}
		
		protected Boolean checkLogin(Void... params){
			 boolean flag = false;
			 
		     SharedPreferences sp = getActivity().getSharedPreferences("logindata", Context.MODE_PRIVATE);
		     String authField = sp.getString("auth", "");
		     // No stored auth value means the check fails, and onLoginChecked then clears the
		     // stored login data.
		     if(authField==null||authField.equalsIgnoreCase("")){
		    	 flag = false;
		     }else{
		    	 // The request is sent before the network check; when offline the check still
		    	 // succeeds, so a lost connection does not log the user out.
		    	 String casjwc = NetService.postForm(getString(R.string.chsiLogin), authField);
		    	 
		    	//检测网络是否畅通，防止因网络中断试图重新登录造成注销
		         if(!MainActivityFrame.isNetworkAvailable(getActivity())){//网络连接失败
		    		flag = true;
		         }else{//网络连接畅通
		        	// Only the exact response "unauthorized" fails the check; any other response
		        	// is stored as CASJWC and counts as logged in.
		        	if("unauthorized".equals(casjwc)){
		        		flag = false;
		        	}else{
		    			sp = getActivity().getSharedPreferences("logindata", Context.MODE_PRIVATE);
		    			SharedPreferences.Editor editor = sp.edit();
		    			editor.putString("CASJWC", casjwc);
		    			editor.commit();
		    			flag = true;
		        	}
		         }
		     }
		     return flag;
		}
		@Override
		protected void onPostExecute(Boolean flag) {
			onLoginChecked(flag);
		}

		protected void onLoginChecked(Boolean flag) {
			if(flag){
   	            // With no network the page still shows the logged-in panel, with a no-connection
   	            // notice.
   	            if(!MainActivityFrame.isNetworkAvailable(getActivity())){
                       Toast.makeText(getActivity(), getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
   	            }
            	btn.setVisibility(View.GONE);
            	cv_login.setVisibility(View.GONE);
            	CharSequence login_name_text = "";
            	if(!getXmText().isEmpty())
					login_name_text = getXmText();
				else{
				    //未绑定姓名
					String str = "<span style='color:#ddd;font-size:14sp;'>姓名未绑定<small>（请到学信档案进行实名绑定）</small></span>";
					login_name_text = Html.fromHtml(str);
				}

            	login_name.setText(login_name_text);
            	login_account.setText(getString(R.string.account)+getUserText());
            	cv_login_info.setVisibility(View.VISIBLE);
			}else{
				// A failed check clears all stored login data before the login button is shown.
				setAuthNull();
				btn.setVisibility(View.VISIBLE);
            	cv_login_info.setVisibility(View.GONE);
            	cv_login.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
