/*
 * Tests that an AdditionalInfoDTO survives being turned into text with getInfo and parsed back
 * through EventDTO.setInfoText and getInfo. The check covers lookup by OID as well as the ordered
 * list of variable bindings.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The additional info travels and is stored as text: what the rules add must come back from it.
 */
public class AdditionalInfoDTOTest {

	@Test
	public void entriesComeBackFromTheStoredText() {
		AdditionalInfoDTO info = new AdditionalInfoDTO();
		// The same key and OID are added twice, at 956 and 958, with values 3 and 4, so both
		// values must survive the round trip.
		info.addInfo("ifIndex", ".1.3.6.1.2.1.2.2.1.1", "3");
		// The value contains "=", spaces and parentheses, which the text form must keep intact.
		info.addInfo("descr", ".1.3.6.1.4.1.2162.4.3.8.3.3", "link = down (port 3)");
		info.addInfo("ifIndex", ".1.3.6.1.2.1.2.2.1.1", "4");

		EventDTO event = new EventDTO();
		// The only link between the two objects is the text form.
		event.setInfoText(info.getInfo());
		AdditionalInfoDTO stored = event.getInfo();

		// Both values for the repeated OID come back in the order they were added.
		assertEquals(Arrays.asList("3", "4"), stored.getInfoByKeyOID(".1.3.6.1.2.1.2.2.1.1"));
		List<VariableBindingDTO> bindings = stored.getVariableBindings();
		// There are three bindings, because the repeated key does not merge. Index 1 is the middle
		// entry added at 957.
		assertEquals(3, bindings.size());
		assertEquals(".1.3.6.1.4.1.2162.4.3.8.3.3", bindings.get(1).getOid());
		assertEquals("link = down (port 3)", bindings.get(1).getValue());
	}
}
