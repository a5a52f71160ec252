package com.dordania.proto;

import com.dordania.network.Future;

/**
 * Calls of SystemService; each goes out as service "SystemService", function = the method name.
 */
public interface SystemService {

	Future<SystemProtos.CheckNewVersionResponse> checkNewVersion(DordaniaProtos.EmptyRequest request, int priority);

	Future<SystemProtos.GetConfigResponse> getConfig(DordaniaProtos.EmptyRequest request, int priority);

	Future<DordaniaProtos.EmptyResponse> sendFeedback(SystemProtos.SendFeedbackRequest request, int priority);
}
