package com.dordania.proto;

import com.dordania.network.Future;

/**
 * Calls of LoginService; each goes out as service "LoginService", function = the method name.
 */
public interface LoginService {

	Future<LoginProtos.SendSmsCodeResponse> sendSmsCode(LoginProtos.SendSmsCodeRequest request, int priority);

	Future<LoginProtos.LoginBySmsCodeResponse> loginBySmsCode(LoginProtos.LoginBySmsCodeRequest request, int priority);

	Future<DordaniaProtos.EmptyResponse> logout(DordaniaProtos.EmptyRequest request, int priority);
}
