package com.mideria.mcm;

enum ClientValidity
{
	NotEstablished	(0),
	Valid			(1),
	Invalid			(2);

	private final int value;

	ClientValidity(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static ClientValidity current()
	{
		ClientValidity clientValidity;
		int value = getClientValidity();
		if (value ==  NotEstablished.getValue()) {
			clientValidity = ClientValidity.NotEstablished;
		} else if (value == Valid.getValue()) {
			clientValidity = ClientValidity.Valid;
		} else {
			clientValidity = ClientValidity.Invalid;
		}

		return clientValidity;
	}

	/**
	 * Obtain the client validity status.
	 *
	 * Value	ClientValidityStatus
	 * =====	====================
	 * 0		Client Validity not established
	 * 1		Client Validity established and valid
	 * 2		Client Validity established and invalid
	 *
	 * @return client validity status [0 Not Established, 1 Valid, 2 Invalid]
	 */

	private static native int getClientValidity();
}
