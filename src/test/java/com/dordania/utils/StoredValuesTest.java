package com.dordania.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dordania.database.models.MUser;
import com.dordania.proto.UserProtos;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Values the app stores as text and reads back. */
public class StoredValuesTest {

	@Test
	public void sessionKeySurvivesHexStorage() {
		// LoginManager stores the key with bin2Hex; the service reads it back with hex2bin
		byte[] key = {0, 1, 0x7f, (byte) 0x80, (byte) 0xff, (byte) 0xa5, 0x10};
		String stored = HexUtil.bin2Hex(key);
		assertEquals("00017f80ffa510", stored);
		assertArrayEquals(key, HexUtil.hex2bin(stored));
	}

	@Test
	public void numberListsSurviveTheUserRow() {
		UserProtos.UserBase base = UserProtos.UserBase.newBuilder().setUserId(7).setUserName("u")
				.addMobileNo("13800000001").addMobileNo("13800000002").build();
		MUser row = new MUser(base);
		assertEquals(Arrays.asList("13800000001", "13800000002"), row.toDUser().mobileNoList);
		assertEquals(Collections.emptyList(), row.toDUser().phoneNoList);
	}
}
