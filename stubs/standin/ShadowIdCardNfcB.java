package standin;

import android.nfc.TagLostException;
import android.nfc.tech.NfcB;

import com.renletro.packet.Packet;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for the ID card behind the phone's NFC: a shadow of NFC-B that hands the module's
 * frames to the card placed with place(); the tag is lost when there is none (also at connect) or
 * it was taken away.
 */
@Implements(NfcB.class)
public class ShadowIdCardNfcB extends ShadowBasicTagTechnology {
	private static IdCardModel card;

	public static void place(IdCardModel placed) {
		card = placed;
	}

	@Resetter
	public static void reset() {
		card = null;
	}

	@Implementation
	protected void connect() throws IOException {
		if (card == null) {
			throw new TagLostException();
		}
		super.connect();
	}

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		if (!isConnected() || card == null || !card.present()) {
			throw new TagLostException();
		}
		Packet command = new Packet();
		command.parse(data);
		return card.answer(command).toBytes();
	}
}
