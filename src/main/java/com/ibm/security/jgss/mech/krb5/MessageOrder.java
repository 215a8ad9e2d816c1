/*
 * Tracks the sequence numbers of the per-message tokens received on a context and reports, in the
 * message properties, the RFC 2743 supplementary states of each new token: duplicate (already
 * received), old (before the first number or too far behind to tell), unseq (an earlier number
 * arriving after a later one) and gap (later than the next expected number). With replay
 * detection only duplicate and old are reported, with sequence detection also unseq and gap.
 * The last 64 numbers below the next expected one are remembered; numbers compare modulo 2^32.
 */
package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.MessageProp;

final class MessageOrder
{
	private static final int WINDOW = 64;

	private final boolean replayDet;
	private final boolean sequenceDet;
	private final int first;
	private int next;
	/**
	 * Bit i is set when number next - 1 - i has been received.
	 */
	private long received = 0;

	/**
	 * firstSeqNr is the peer's initial sequence number, the one its first token carries.
	 */
	MessageOrder(int firstSeqNr, boolean replayDet, boolean sequenceDet)
	{
		this.first = firstSeqNr;
		this.next = firstSeqNr;
		this.replayDet = replayDet;
		this.sequenceDet = sequenceDet;
	}

	/**
	 * Records seqNr, from a token whose checksum has been verified, and sets the supplementary
	 * states of msgProp (if not null) for it.
	 */
	synchronized void check(int seqNr, MessageProp msgProp)
	{
		boolean duplicate = false, old = false, unseq = false, gap = false;
		int ahead = seqNr - next;
		if (ahead >= 0)
		{
			gap = ahead > 0;
			received = ahead >= WINDOW - 1 ? 0 : received << (ahead + 1);
			received |= 1L;
			next = seqNr + 1;
		}
		else
		{
			int back = -ahead - 1;
			if (back >= WINDOW || seqNr - first < 0)
				old = true;
			else if ((received & (1L << back)) != 0)
				duplicate = true;
			else
			{
				unseq = true;
				received |= 1L << back;
			}
		}
		if (msgProp != null)
			msgProp.setSupplementaryStates(replayDet && duplicate, (replayDet || sequenceDet) && old,
				sequenceDet && unseq, sequenceDet && gap, 0, null);
	}
}
