/*
 * Copies the check-point elements carried by the left token stream into the right one, at the
 * matching word positions. execute repeats proceedToCommonToken until the left tokenizer runs out.
 * When two tokens have equal text, their check points are inserted after the right token. On a
 * mismatch, continueToCommonToken reads ahead on both sides until a common token is found.
 * Baselines saved on both tokenizers let the matched side be rewound to that common token.
 */
package com.cydevia.alm.tracker.internal.roundtrip.utils;

import com.cydevia.alm.tracker.internal.roundtrip.utils.IXmlTokenizer.IToken;
import com.cydevia.core.util.collection.CollectionsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

/**
 * Merges changes (added spans) from left document to the right.
 */
public class XmlDiffInserter
{
	@NotNull
	private static final Logger log = Logger.getLogger(XmlDiffInserter.class);
	
	private IXmlTokenizer left;
	private IXmlTokenizer right;
	
	public XmlDiffInserter(IXmlTokenizer left, IXmlTokenizer right)
	{
		this.left = left;
		this.right = right;
	}

	public void execute()
	{
		boolean done;
		do
		{
			done = proceedToCommonToken();
		}
		while (!done);
	}

	private boolean proceedToCommonToken()
	{
		IToken leftToken = left.nextToken();
		IToken rightToken = right.nextToken();
		log.info(new StringBuilder().append("> ").append(leftToken).append(" - ").append(rightToken).toString());
		// An exhausted left stream ends the merge even when the right one still has tokens.
		if (leftToken == null)
		{
			return true;
		}
		
		// Each remaining left check point is then appended after the last right token.
		if (rightToken == null)
		{
			// no more tokens in right doc, so copy all checkpoints from current and all remaining elements of left doc
			while (leftToken != null)
			{
				List<Element> checkPoints = leftToken.getCheckPoints();
				if (!checkPoints.isEmpty())
				{
					for (Element checkPoint : checkPoints)
					{
						right.insert(checkPoint, false);
					}
				}
				leftToken = left.nextToken();
				log.info(new StringBuilder().append("> ").append(leftToken).append(" - ").toString());
			}
			return true;
		}
		
		if (equalTokens(leftToken, rightToken))
		{
			List<Element> checkPoints = leftToken.getCheckPoints();
			if (!checkPoints.isEmpty())
			{
				for (Element checkPoint : checkPoints)
				{
					right.insert(checkPoint, false);
				}
			}
			return false;
		}
		
		List<IToken> leftTokens = new ArrayList<IToken>();
		leftTokens.add(leftToken);
		List<IToken> rightTokens = new ArrayList<IToken>();
		rightTokens.add(rightToken);
		
		continueToCommonToken(leftTokens, rightTokens);
		
		log.info(new StringBuilder().append("diff:\nleft:").append(leftTokens).append("\nright:").append(rightTokens).toString());
		
		leftToken = (IToken) CollectionsUtil.getLast(leftTokens);
		rightToken = (IToken) CollectionsUtil.getLast(rightTokens);
		
		// insert all spans from lt => rt in rt.
		Iterator<IToken> iter = leftTokens.iterator();
		while (iter.hasNext())
		{
			IToken token = iter.next();
			List<Element> checkPoints = token.getCheckPoints();
			if (!checkPoints.isEmpty())
			{
				boolean before = iter.hasNext(); 
				for (Element checkPoint : checkPoints)
				{
					right.insert(checkPoint, before);
				}	
			}
		}

		return false;
	}

	// return true if some common token between left and right sequences of tokens was found.
	private boolean continueToCommonToken(List<IToken> leftTokens, List<IToken> rightTokens)
	{
		// Both baselines mark the position just after the first mismatched pair, which is where
		// leftTokens[0] and rightTokens[0] end.
		left.createBaseline();
		right.createBaseline();
		
		int idx;
		IToken next;
		boolean found = false;
		while(true)
		{
			next = right.nextToken();
			if (next == null)
			{
				break;
			}
			rightTokens.add(next);
			
			// Example: with leftTokens [a, b, c] and right reading b, idx is 1, so left is rewound
			// to just after a and one nextToken consumes b.
			idx = indexOf(next, leftTokens);
			if (idx >= 0)
			{
				found = true;
				
				left.loadBaseline();
				for (int i = 0; i < idx; i++)
				{
					left.nextToken();
				}
				// Drops the left tokens read past the match, so the matched token is the last in
				// the list.
				leftTokens.subList(idx + 1, leftTokens.size()).clear();
				
				break;
			}
			
			next = left.nextToken();
			
			if (next == null)
			{
				break;
			}
			leftTokens.add(next);
			
			idx = indexOf(next, rightTokens);
			if (idx >= 0)
			{
				found = true;
				
				right.loadBaseline();
				for (int i = 0; i < idx; i++)
				{
					right.nextToken();
				}
				rightTokens.subList(idx + 1, rightTokens.size()).clear();
				
				break;
			}
		}
		
		// Stays false when either stream runs out first, leaving both token lists untrimmed.
		return found;
	}
	
	/**
	 * Compares only the token text and ignores check points.
	 */
	private boolean equalTokens(IToken t1, IToken t2)
	{
		return t1.getToken().equals(t2.getToken());
	}
	
	/**
	 * Returns the position of the first equal token, or -1 when none is found.
	 */
	private int indexOf(IToken searchedToken, List<IToken> tokens)
	{
		int idx = -1;
		for (IToken token : tokens)
		{
			idx++;
			if (equalTokens(token, searchedToken))
			{
				return idx;
			}
		}
		return -1;
	}
}
