/*
 * Declares the official-account calls for ServiceProxy.create, sent under service OfficialService
 * with the method name as function.
 */
package com.dordania.proto;

import com.dordania.network.Future;

/**
 * Calls of OfficialService; each goes out as service "OfficialService", function = the method name.
 */
public interface OfficialService {

	Future<OfficialProtos.SendOfficialMessageResponse> sendOfficialMessage(OfficialProtos.SendOfficialMessageRequest request, int priority);

	Future<OfficialProtos.GetOfficialByIdResponse> getOfficialById(OfficialProtos.GetOfficialByIdRequest request, int priority);

	Future<OfficialProtos.GetOfficialListResponse> getOfficialList(OfficialProtos.GetOfficialListRequest request, int priority);

	Future<OfficialProtos.GetOfficialMessageResponse> getOfficialMessage(OfficialProtos.GetOfficialMessageRequest request, int priority);
}
