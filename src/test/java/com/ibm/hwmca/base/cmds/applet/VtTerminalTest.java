package com.ibm.hwmca.base.cmds.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class VtTerminalTest
{
	private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
	private final VtOutputHandler output = new VtOutputHandler()
	{
		public void sendOutput(byte[] buf, int offset, int len)
		{
			replies.write(buf, offset, len);
		}
	};
	private final VtTerminal term = new VtTerminal(10, 4, output, true, false);

	private void send(String text)
	{
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		term.parseIncomingData(data, data.length);
	}

	private static String text(List<int[]> lines)
	{
		StringBuilder sb = new StringBuilder();
		for(int[] line : lines)
		{
			for(int cell : line)
				sb.append((char) cell);
			sb.append('|');
		}
		return sb.toString();
	}

	private String screen()
	{
		return text(List.of(term.screen));
	}

	@Test
	public void textWrapAndControls()
	{
		send("ab\tc\r\n0123456789X\u0007\bY\013");
		assertEquals("ab      c |0123456789|Y         |          |", screen());
		assertEquals(3, term.row);
		send("\033[?7l\033[3;1H0123456789Z\r\033[1;4;7mA\033[0;9mB");
		assertEquals("AB2345678Z", screen().split("\\|")[2]);
		assertEquals(7, term.screen[2][0] >> 16);
		assertEquals(0, term.screen[2][1] >> 16);
	}

	@Test
	public void cursorMovesEraseAndScrollRegion()
	{
		send("\033[2;3Hx\033[9A\033[9Dy\033[9B\033[9Cz");
		assertEquals("y         |  x       |          |         z|", screen());
		send("\033[Haaaaaaaaaabbbbbbbbbbccccccccccdddddddddd");
		send("\033[2;5H\033[K\033[3;5H\033[1K\033[1;3H\033[1J\033[4;6H\033[J");
		assertEquals("   aaaaaaa|bbbb      |     ccccc|ddddd     |", screen());
		send("\033[2J");
		assertEquals("          |          |          |          |", screen());

		// Lines leave the scroll region without going to the scrollback, unless it starts at the top
		term.scrollbackScreens = 1;
		send("\033[H1\r\n2\r\n3\r\n4\033[2;3r\033[3;1H\n");
		assertEquals("1         |3         |          |4         |", screen());
		send("\033[2;1H\033M");
		assertEquals("1         |          |3         |4         |", screen());
		assertEquals(0, term.scrollback.size());
		send("\033[r\033[4;1H\n\n\n\n\n");
		assertEquals("          |3         |4         |          |", text(term.scrollback));
	}

	@Test
	public void modesAndReplies()
	{
		send("\033[?1h");
		assertTrue(output.cursorKeyMode);
		send("\033[?1l");
		assertFalse(output.cursorKeyMode);
		send("\033[c\033Z\033[5n\033[2;4H\0337\033[H\0338\033[6n");
		assertEquals("\033[?1;2c\033[?1;2c\033[0n\033[2;4R", replies.toString(StandardCharsets.ISO_8859_1));
		send("x\033[?1h\033c\033[6n");
		assertFalse(output.cursorKeyMode);
		assertTrue(replies.toString(StandardCharsets.ISO_8859_1).endsWith("\033[1;1R"));
		assertEquals("          |          |          |          |", screen());
	}

	@Test
	public void sequenceSplitAcrossChunks()
	{
		send("\033[2;");
		send("3Hx");
		assertEquals('x', term.screen[1][2]);
	}

	@Test
	public void unknownSequencesLeaveNoTrace()
	{
		send("a\033[?2004hb\033]0;title\007c\033(Bd\033=e\033[>0cf\033#8g");
		assertEquals("abcdefg   ", screen().split("\\|")[0]);
		assertEquals(0, replies.size());
	}
}
