/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: LoginService.
 * sendSmsCode makes a random code, prints it on the console and keeps it (StubServer.lastSmsCode);
 * loginBySmsCode checks it and opens a session; logout ends it.
 */
package stubserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.dordania.proto.DordaniaProtos;
import com.dordania.proto.LoginProtos.LoginBySmsCodeRequest;
import com.dordania.proto.LoginProtos.LoginBySmsCodeResponse;
import com.dordania.proto.LoginProtos.SendSmsCodeRequest;
import com.dordania.proto.LoginProtos.SendSmsCodeResponse;

import java.util.HashMap;
import java.util.Map;

class LoginSvc {
	private final StubServer s;
	final Map<String, String> codes = new HashMap<String, String>(); // mobile -> last code

	LoginSvc(StubServer s) {
		this.s = s;
	}

	/** Why this mobile can't log in, or null. */
	private String refusal(String companyKey, long uid) {
		if (s.seed.companyKey != null && !s.seed.companyKey.equals(companyKey)) return "企业不存在";
		if (uid == 0) return "该手机号未登记";
		if (s.disabled.contains(uid)) return "该账号已被停用";
		return null;
	}

	Message sendSmsCode(StubServer.Ctx c, SendSmsCodeRequest r) {
		String mobile = r.getMobileNo().trim();
		String why = refusal(r.getCompanyKey(), s.user.byMobile(mobile));
		if (why != null) {
			return SendSmsCodeResponse.newBuilder().setResult(SendSmsCodeResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		}
		String code = String.valueOf(100000 + s.random.nextInt(900000));
		codes.put(mobile, code);
		StubServer.log("SMS code for " + mobile + ": " + code);
		return SendSmsCodeResponse.newBuilder().setResult(SendSmsCodeResponse.Result.SUCC).build();
	}

	Message loginBySmsCode(StubServer.Ctx c, LoginBySmsCodeRequest r) {
		String mobile = r.getMobileNo().trim();
		long uid = s.user.byMobile(mobile);
		String why = refusal(r.getCompanyKey(), uid);
		LoginBySmsCodeResponse.Builder b = LoginBySmsCodeResponse.newBuilder();
		if (why != null) return b.setResult(LoginBySmsCodeResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		String code = codes.get(mobile);
		if (code == null || !code.equals(String.valueOf(r.getSmsCode()))) {
			return b.setResult(LoginBySmsCodeResponse.Result.FAIL_SMS_CODE_INVALID).setFailText("验证码错误").build();
		}
		codes.remove(mobile);
		String hex = s.newSession(uid);
		UserSvc.Refs refs = s.user.new Refs();
		b.setResult(LoginBySmsCodeResponse.Result.SUCC).setSessionKey(ByteString.copyFrom(Files.unhex(hex)))
				.setUser(refs.user(uid, uid));
		StubServer.log("user " + uid + " logged in");
		return b.addAllRefLevel(refs.levels()).addAllRefPosition(refs.positions()).build();
	}

	Message logout(StubServer.Ctx c, DordaniaProtos.EmptyRequest r) {
		if (c.sessionHex != null) s.endSession(c.sessionHex);
		return DordaniaProtos.EmptyResponse.getDefaultInstance();
	}
}
