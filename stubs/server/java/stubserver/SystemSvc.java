/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: SystemService.
 * checkNewVersion compares the client's version code with the server's latest version (whose file is
 * served under /download/ on the file port); getConfig gives this machine's addresses; sendFeedback
 * stores the text.
 */
package stubserver;

import com.google.protobuf.Message;
import com.dordania.proto.DordaniaProtos;
import com.dordania.proto.SystemProtos.CheckNewVersionResponse;
import com.dordania.proto.SystemProtos.Config;
import com.dordania.proto.SystemProtos.GetConfigResponse;
import com.dordania.proto.SystemProtos.NewVersion;
import com.dordania.proto.SystemProtos.SendFeedbackRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class SystemSvc {
	private final StubServer s;
	final List<String> feedback = new ArrayList<String>();
	private int versionCode, size;
	private String versionName, features, fileName, md5;
	private byte[] file;

	SystemSvc(StubServer s) {
		this.s = s;
		Seed.Version v = s.seed.version;
		size = v != null && v.size > 0 ? v.size : 100000;
		if (v != null) setVersion(v.code, v.name, v.features);
	}

	void setVersion(int code, String name, String featureText) {
		versionCode = code;
		versionName = name;
		features = featureText;
		fileName = "dordania-" + name.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk";
		file = new byte[size];
		// The served version file is not a real package: its bytes are pseudo-random, seeded by
		// the file name's hash. The same name and size therefore always give the same bytes, so
		// the md5 that checkNewVersion reports matches what the download returns.
		new Random(fileName.hashCode()).nextBytes(file);
		md5 = Files.md5(file);
	}

	byte[] versionFile(String name) {
		return name.equals(fileName) ? file : null;
	}

	Message checkNewVersion(StubServer.Ctx c, DordaniaProtos.EmptyRequest r) {
		CheckNewVersionResponse.Builder b = CheckNewVersionResponse.newBuilder();
		int clientCode = c.client != null ? c.client.getVersionCode() : 0;
		if (file != null && versionCode > clientCode) {
			b.setNewVersion(NewVersion.newBuilder().setVersionName(versionName).setVersionCode(versionCode)
					.setFeatureText(features == null ? "" : features).setCheckMd5(md5)
					.setDownloadUrl(base(s.filePort) + "download/" + fileName));
		}
		return b.build();
	}

	private static String base(int port) {
		return "http://" + StubServer.HOST + ":" + port + "/";
	}

	Message getConfig(StubServer.Ctx c, DordaniaProtos.EmptyRequest r) {
		String files = base(s.filePort), up = base(s.uploadPort) + "upload/";
		String web = s.webPort == 80 ? "http://" + StubServer.HOST + "/" : s.webPort > 0 ? base(s.webPort) : files;
		return GetConfigResponse.newBuilder().setConfig(Config.newBuilder()
				.setHttpApiUrl(base(s.apiPort) + "api/pb").setSocketConnHost(StubServer.HOST).setSocketConnPort(s.socketPort)
				.setUploadAvatarUrl(up + "avatar").setUploadImImageUrl(up + "im/image").setUploadImFileUrl(up + "im/file")
				.setUploadCommunityImageUrl(up + "community/image")
				.setAvatarUrl(files + "avatar/").setImImageUrl(files + "im/image/").setImFileUrl(files + "im/file/")
				.setDiscoverImageUrl(files + "discover/image/").setDiscoverIconUrl(files + "discover/image/")
				.setDiscoverItemUrl(web + "mobile/discover/item_content?item_id=")
				.setCommunityImageUrl(files + "community/image/")).build();
	}

	Message sendFeedback(StubServer.Ctx c, SendFeedbackRequest r) {
		feedback.add(r.getFeedbackContent());
		StubServer.log("feedback from user " + c.userId + ": " + r.getFeedbackContent());
		return DordaniaProtos.EmptyResponse.getDefaultInstance();
	}
}
