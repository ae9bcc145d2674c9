/*
 * These tests drive OpusToPos2000.main end to end against a Pos2000StandIn server on a local port.
 * Each test builds an '@'-separated parameter line, runs main with an operation number, and checks
 * either the text main prints or the XML file it writes. The server's in-memory transactions
 * persist across the calls within one test, which lets later calls refer to ids and tickets made
 * by earlier ones. A new server is made for each test, so ids and tickets start again at 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import opus.pos2000.itd.OpusToPos2000;

/**
 * Runs each operation through OpusToPos2000.main against the stand-in service of stubs/.
 */
public class OpusToPos2000Test {

	/**
	 * Each test gets its own directory, so out.xml never carries over from another test.
	 */
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	private Pos2000StandIn standIn;
	private File outFile;

	@Before
	public void start() throws IOException
	{
		// Port 0 lets the system pick a free port, and call reads the real one back through
		// getPort. The new instance is why the expected ids restart at 1.
		standIn=new Pos2000StandIn(0);
		outFile=new File(folder.getRoot(), "out.xml");
	}

	@After
	public void stop()
	{
		standIn.stop();
	}

	private String run(String... args)
	{
		// main reports by printing rather than returning, so standard output is swapped for a
		// buffer. The finally block restores it even if main throws, so later tests don't print
		// into this buffer.
		PrintStream stdout=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			OpusToPos2000.main(args);
		}
		finally
		{
			System.setOut(stdout);
		}
		// trim drops the line terminator that println adds.
		return printed.toString().trim();
	}

	private String call(int type, String line)
	{
		return run("127.0.0.1:" + standIn.getPort(), String.valueOf(type), line);
	}

	/**
	 * The long layout, made on 2026-12-17 10:15:00.123 by POS1.
	 */
	private String line(String amount, long transactionId, String ticket, String origDate)
	{
		// The fields are positional. The last one is the transaction time as yyyyMMddHHmmssSSS,
		// and the server takes the close batch from its first eight digits.
		return "POS1@SYS@BR01@APP@USER@" + amount + "@3@1@858@0@INV1@AUTH7@1234@" + transactionId + "@" + ticket + "@" + origDate
			+ "@20261201000000@20261231235959@" + outFile + "@20261217101500123";
	}

	private String shortLine(String lastCloses)
	{
		// The last field limits how many closes per acquirer operation 11 returns.
		return "POS1@SYS@20261201000000@20261231235959@BR01@APP@USER@" + outFile + "@" + lastCloses;
	}

	private String written() throws IOException
	{
		return new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void purchaseGetsTheNextId()
	{
		// The second purchase gets id 2 because the server numbers transactions by how many it
		// holds.
		assertEquals("OK:0@1@", call(1, line("100.00", 0, "", "")));
		assertEquals("OK:0@2@", call(1, line("50.00", 0, "", "")));
	}

	@Test
	public void offlinePurchaseSendsAuthorizationAndCardDigits()
	{
		assertEquals("OK:0@1@", call(2, line("20.00", 0, "", "")));
		String[] query=call(7, line("0", 1, "", "")).split("@");
		assertEquals("AUTH7", query[17]);
		// The server builds the card number by overwriting the end of its test card with the sent
		// digits 1234.
		assertEquals("4111111111111234", query[21]);
	}

	@Test
	public void voidByTicketOnlyOnce()
	{
		call(1, line("100.00", 0, "", ""));
		// The void is a new transaction, so it gets id 2. Repeating it gives code 1 because the
		// purchase is now VOIDED.
		assertEquals("OK:0@2@", call(3, line("0", 0, "000001", "")));
		assertEquals("OK:1@0@", call(3, line("0", 0, "000001", "")));
	}

	@Test
	public void refundOfATicket()
	{
		call(1, line("100.00", 0, "", ""));
		// It is accepted because 30.00 is not more than 100.00 and the yyMMdd date matches the
		// purchase day.
		assertEquals("OK:0@2@", call(4, line("30.00", 0, "000001", "261217")));
	}

	@Test
	public void confirmAPurchase()
	{
		call(1, line("100.00", 0, "", ""));
		assertEquals("OK:0@", call(5, line("100.00", 1, "", "")));
	}

	@Test
	public void reverseATransaction()
	{
		call(1, line("100.00", 0, "", ""));
		assertEquals("OK:0@", call(6, line("0", 1, "", "")));
	}

	@Test
	public void purchaseQueryReturnsTheFieldsByPosition()
	{
		call(1, line("100.00", 0, "", ""));
		String[] query=call(7, line("0", 1, "", "")).split("@");
		assertEquals(29, query.length);
		assertEquals("OK:0", query[0]);
		assertEquals("PURCHASE", query[2]);
		assertEquals("BR01", query[3]);
		assertEquals("100.00", query[5]);
		assertEquals("3", query[9]);
		assertEquals("INV1", query[12]);
		assertEquals("000001", query[14]);
		assertEquals("101500", query[25]);
		// A value the server leaves out of its answer comes back printed as the text "null".
		assertEquals("null", query[1]);
	}

	@Test
	public void cancelAPendingPurchaseButNotAConfirmedOne()
	{
		call(1, line("100.00", 0, "", ""));
		call(1, line("50.00", 0, "", ""));
		assertEquals("OK:0@", call(8, line("0", 1, "", "")));
		call(5, line("50.00", 2, "", ""));
		// Purchase 2 was confirmed first, and only a PENDING purchase can be cancelled.
		assertEquals("OK:1@", call(8, line("0", 2, "", "")));
	}

	@Test
	public void closeQueryWritesTheClosesToTheFile() throws IOException
	{
		call(1, line("100.00", 0, "", ""));
		call(1, line("50.50", 0, "", ""));
		call(3, line("0", 0, "000002", ""));
		assertEquals("OK:", call(9, line("0", 0, "", "")));
		String xml=written();
		assertTrue(xml, xml.contains("<batch>20261217</batch>"));
		assertTrue(xml, xml.contains("<totalAmount>100.00</totalAmount>"));
		// All three transactions fall on one day, so they form one close. The total is 100.00 +
		// 50.50 − 50.50 = 100.00, and the count is 3.
		assertTrue(xml, xml.contains("<transactionCount>3</transactionCount>"));
	}

	@Test
	public void queryWritesTheTransactionsToTheFile() throws IOException
	{
		call(1, line("100.00", 0, "", ""));
		call(1, line("50.50", 0, "", ""));
		assertEquals("OK:", call(10, shortLine("")));
		String xml=written();
		assertTrue(xml, xml.indexOf("<amount>100.00</amount>")<xml.indexOf("<amount>50.50</amount>"));
		assertTrue(xml, xml.contains("<transactionId>2</transactionId>"));
		assertTrue(xml, xml.contains("<ticket>000002</ticket>"));
	}

	@Test
	public void lastNCloseWritesTheNewestCloses() throws IOException
	{
		// Moving this purchase to the day before splits acquirer ITD into two closes. The server
		// lists the newer close first, so a limit of 1 drops the earlier day.
		call(1, line("100.00", 0, "", "").replace("@20261217101500123", "@20261216101500123"));
		call(1, line("50.50", 0, "", ""));
		assertEquals("OK:", call(11, shortLine("1")));
		String xml=written();
		assertTrue(xml, xml.contains("<acquirerId>ITD</acquirerId>"));
		assertTrue(xml, xml.contains("<totalAmount>50.50</totalAmount>"));
		assertFalse(xml, xml.contains("20261216"));
	}

	@Test
	public void errorsPrintER()
	{
		// Only two arguments are given, so the server at port 1 is never contacted.
		assertEquals("ER:Parametros insuficientes.", run("127.0.0.1:1", "1"));
		// A non-numeric third field makes the number parse fail, and its message is printed after
		// the ER: prefix.
		assertTrue(call(1, line("100.00", 0, "", "").replace("@3@1@", "@x@1@")).startsWith("ER:For input string"));
		standIn.stop();
		// With the server stopped, the failed connection is still reported with the ER: prefix.
		assertTrue(call(1, line("100.00", 0, "", "")).startsWith("ER:"));
	}
}
