/*
 * Stand-in for the ITD POS2000 payment web service, the server that drives the card terminals and
 * talks to the acquirers, which can't be had here. It answers the SOAP calls of
 * src/main/wsdl/POSInterfaceService.wsdl at http://127.0.0.1:<port>/ITDService, computing each
 * answer from the transactions it keeps in memory while it runs.
 * Start: java stubs/Pos2000StandIn.java <port>
 */
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves SOAP requests on a local HTTP server. For each request it takes the first element of the
 * SOAP body as the operation and that element's first child as the request, then wraps the
 * namespaced result elements in a Response/Result pair; any exception instead gives a 500 fault.
 * Purchases, voids and refunds are appended to an in-memory list, with ids counting from 1 and
 * six-digit tickets counted separately for each POS. Confirm, cancel and reverse only change the
 * state of a transaction already in that list. Queries filter the list by POS and by a
 * yyyyMMddHHmmss range. Closes group the items that are not cancelled or reversed by acquirer, day
 * (the batch) and currency, and subtract voids and refunds from the total. The card number,
 * expiry, owner name and account type in purchase queries are fixed test values. handle is
 * synchronized, so requests run one at a time over the shared list and ticket counters.
 */
public class Pos2000StandIn {

	private static final String SOAP="http://schemas.xmlsoap.org/soap/envelope/";
	private static final String RESPONSE="http://schemas.datacontract.org/2004/07/POSInterface.AppWCF.WSResponse";
	private static final String TEST_CARD="4111111111111111";

	private static class Transaction
	{
		long id;
		String pos, date, amount, currency, invoice, branch, ticket, auth, acquirer, issuer, lastDigits, origTicket, type, state;
		Integer quotas, plan, taxRefund;
	}

	private final List<Transaction> transactions=new ArrayList<Transaction>();
	private final Map<String, Integer> tickets=new HashMap<String, Integer>();
	private final HttpServer server;

	public Pos2000StandIn(int port) throws IOException
	{
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ITDService", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		Pos2000StandIn standIn=new Pos2000StandIn(Integer.parseInt(args[0]));
		System.out.println("POS2000 stand-in at http://127.0.0.1:" + standIn.getPort() + "/ITDService");
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String body;
		int status=200;
		try
		{
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node soapBody=factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS(SOAP, "Body").item(0);
			Element operation=child(soapBody);
			String name=operation.getLocalName();
			StringBuilder out=new StringBuilder();
			answer(name, child(operation), out);
			body="<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result xmlns:a=\"" + RESPONSE + "\">" + out
				+ "</" + name + "Result></" + name + "Response>";
		}
		catch (Exception e)
		{
			status=500;
			body="<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></s:Fault>";
		}
		byte[] bytes=("<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void answer(String operation, Element request, StringBuilder out)
	{
		String pos=request==null ? null : value(request, "PosID");
		Transaction found=null;
		boolean done=false;
		switch (operation)
		{
		case "EchoTest":
			put(out, "ResponseCode", 0);
			return;
		case "ProcessFinancialPurchase":
		case "ProcessOfflineFinancialPurchase":
			if (positive(value(request, "Amount"))!=null)
				found=add(request, operation.contains("Offline") ? "OFFLINE" : "PURCHASE", value(request, "Amount"), null);
			result(out, found);
			return;
		case "ProcessFinancialPurchaseVoidByTicket":
			Transaction voided=purchase(pos, value(request, "TicketNumber"), null);
			if (voided!=null && !in(voided.state, "VOIDED", "REVERSED", "CANCELLED"))
			{
				found=add(request, "VOID", voided.amount, voided);
				voided.state="VOIDED";
			}
			result(out, found);
			return;
		case "ProcessFinancialPurchaseRefund":
			Transaction refunded=purchase(pos, value(request, "TicketNumber"), value(request, "OriginalTransactionDateyyMMdd"));
			BigDecimal amount=positive(value(request, "Amount"));
			if (refunded!=null && amount!=null && amount.compareTo(new BigDecimal(refunded.amount))<=0)
				found=add(request, "REFUND", value(request, "Amount"), refunded);
			result(out, found);
			return;
		case "ProcessConfirmFinancialPurchase":
		case "CancelFinancialPurchase":
			found=find(request, pos);
			done=found!=null && in(found.type, "PURCHASE", "OFFLINE") && found.state.equals("PENDING");
			if (done)
				found.state=operation.startsWith("Cancel") ? "CANCELLED" : "CONFIRMED";
			put(out, "ResponseCode", done ? 0 : 1);
			return;
		case "ProcessFinancialReverse":
			found=find(request, pos);
			done=found!=null && !in(found.state, "REVERSED", "VOIDED", "CANCELLED");
			if (done)
				found.state="REVERSED";
			put(out, "ResponseCode", done ? 0 : 1);
			return;
		case "ProcessFinancialPurchaseQuery":
			found=find(request, null);
			if (found==null)
				put(out, "ResponseCode", 1);
			else
				put(out, "AcquirerId", found.acquirer, "AuthorizationCode", found.auth, "Batch", batch(found), "CardAccountType", "CREDIT",
					"CardNumber", found.lastDigits==null || found.lastDigits.length()>TEST_CARD.length() ? TEST_CARD
						: TEST_CARD.substring(0, TEST_CARD.length() - found.lastDigits.length()) + found.lastDigits,
					"CardOwnerName", "TEST CARD", "Currency", found.currency, "ExpirationDate", "1230",
					"InputMode", found.type.equals("OFFLINE") ? "MANUAL" : "CHIP", "InvoiceNumber", found.invoice, "Issuer", found.issuer,
					"Merchant", found.branch, "OriginalTicket", found.origTicket, "Plan", found.plan, "Quota", found.quotas, "ResponseCode", 0,
					"TaxRefund", found.taxRefund, "Ticket", found.ticket, "TotalAmount", found.amount, "TransaccionType", found.type,
					"TransactionDate", found.date.substring(2, 8), "TransactionHour", found.date.substring(8, 14));
			return;
		case "ProcessQuery":
			out.append("<a:Transactions>");
			for (Transaction t:inRange(pos, request))
			{
				out.append("<a:QueryTransaction>");
				put(out, "AcquirerId", t.acquirer, "Amount", t.amount, "AuthorizationCode", t.auth, "Currency", t.currency, "InvoiceNumber", t.invoice,
					"Plan", t.plan, "Quotas", t.quotas, "Ticket", t.ticket, "TransactionDateTime", t.date, "TransactionId", t.id, "TransactionType", t.type);
				out.append("</a:QueryTransaction>");
			}
			out.append("</a:Transactions>");
			return;
		case "ProcessCloseQuery":
			out.append("<a:Transactions>");
			for (List<Transaction> close:closes(pos, request).values())
				close(out, close);
			out.append("</a:Transactions>");
			return;
		case "ProcessQueryLastNClose":
			Map<String, List<List<Transaction>>> acquirers=new TreeMap<String, List<List<Transaction>>>();
			for (List<Transaction> close:closes(value(request, "TerminalNum"), request).values())
				acquirers.computeIfAbsent(close.get(0).acquirer, k -> new ArrayList<List<Transaction>>()).add(0, close);
			Integer last=number(request, "LastNCloseReg");
			out.append("<a:Acquirers>");
			for (Map.Entry<String, List<List<Transaction>>> acquirer:acquirers.entrySet())
			{
				out.append("<a:Acquirer>");
				put(out, "AcquirerId", acquirer.getKey());
				out.append("<a:Closes>");
				List<List<Transaction>> closes=acquirer.getValue();
				for (List<Transaction> close:last!=null && last>0 && closes.size()>last ? closes.subList(0, last) : closes)
					close(out, close);
				out.append("</a:Closes></a:Acquirer>");
			}
			out.append("</a:Acquirers>");
			return;
		default:
			throw new UnsupportedOperationException("Operation not served: " + operation);
		}
	}

	private Transaction add(Element request, String type, String amount, Transaction original)
	{
		Transaction t=new Transaction();
		t.id=transactions.size() + 1;
		t.pos=value(request, "PosID");
		t.date=value(request, "TransactionDateTimeyyyyMMddHHmmssSSS");
		t.amount=amount;
		t.currency=original==null ? value(request, "Currency") : original.currency;
		t.quotas=number(request, "Quotas");
		t.plan=number(request, "Plan");
		t.taxRefund=number(request, "TaxRefound")!=null ? number(request, "TaxRefound") : number(request, "TaxRefund");
		t.invoice=value(request, "InvoiceNumber");
		t.branch=value(request, "Branch");
		t.ticket=String.format("%06d", tickets.merge(t.pos, 1, Integer::sum));
		t.auth=value(request, "AutorizationCode")!=null ? value(request, "AutorizationCode") : String.format("%06d", t.id);
		t.issuer=value(request, "Issuer");
		t.acquirer=original!=null ? original.acquirer : t.issuer!=null ? t.issuer : "ITD";
		t.lastDigits=value(request, "LastNCardDigits");
		t.origTicket=original==null ? null : original.ticket;
		t.type=type;
		t.state=original==null ? "PENDING" : "DONE";
		transactions.add(t);
		return t;
	}

	private Transaction find(Element request, String pos)
	{
		String id=value(request, "TransacctionId");
		for (Transaction t:transactions)
			if (String.valueOf(t.id).equals(id) && (pos==null || pos.equals(t.pos)))
				return t;
		return null;
	}

	/**
	 * The POS's purchase with that ticket, made on that day (yyMMdd) when one is given.
	 */
	private Transaction purchase(String pos, String ticket, String day)
	{
		for (Transaction t:transactions)
			if (in(t.type, "PURCHASE", "OFFLINE") && Objects.equals(pos, t.pos) && t.ticket.equals(ticket)
				&& (day==null || t.date.substring(2, 8).equals(day)))
				return t;
		return null;
	}

	private List<Transaction> inRange(String pos, Element request)
	{
		String from=value(request, "FromDateyyyyMMddHHmmss"), to=value(request, "ToDateyyyyMMddHHmmss");
		List<Transaction> found=new ArrayList<Transaction>();
		for (Transaction t:transactions)
		{
			String time=t.date.length()>14 ? t.date.substring(0, 14) : t.date;
			if (Objects.equals(pos, t.pos) && time.compareTo(from)>=0 && time.compareTo(to)<=0)
				found.add(t);
		}
		return found;
	}

	/**
	 * The POS's transactions in the range that count for a close, by acquirer, batch and currency.
	 */
	private Map<String, List<Transaction>> closes(String pos, Element request)
	{
		Map<String, List<Transaction>> closes=new TreeMap<String, List<Transaction>>();
		for (Transaction t:inRange(pos, request))
			if (!in(t.state, "CANCELLED", "REVERSED"))
				closes.computeIfAbsent(t.acquirer + "\n" + batch(t) + "\n" + t.currency, k -> new ArrayList<Transaction>()).add(t);
		return closes;
	}

	private static void close(StringBuilder out, List<Transaction> close)
	{
		BigDecimal total=BigDecimal.ZERO;
		for (Transaction t:close)
			total=in(t.type, "VOID", "REFUND") ? total.subtract(new BigDecimal(t.amount)) : total.add(new BigDecimal(t.amount));
		Transaction first=close.get(0);
		out.append("<a:QueryCloseTransaction>");
		put(out, "AcquirerId", first.acquirer, "Batch", batch(first), "CloseDateTime", batch(first) + "235959", "Currency", first.currency,
			"TotalAmount", total.setScale(2, RoundingMode.HALF_UP), "TransactionCount", close.size());
		out.append("</a:QueryCloseTransaction>");
	}

	private static void result(StringBuilder out, Transaction done)
	{
		put(out, "ResponseCode", done==null ? 1 : 0, "TransacctionId", done==null ? 0 : done.id);
	}

	private static String batch(Transaction t)
	{
		return t.date.substring(0, 8);
	}

	private static BigDecimal positive(String amount)
	{
		try
		{
			BigDecimal value=new BigDecimal(amount);
			return value.signum()>0 ? value : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static boolean in(String value, String... values)
	{
		return Arrays.asList(values).contains(value);
	}

	private static Element child(Node node)
	{
		for (Node n=node.getFirstChild(); n!=null; n=n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static String value(Element request, String name)
	{
		NodeList found=request.getElementsByTagNameNS("*", name);
		return found.getLength()==0 ? null : found.item(0).getTextContent();
	}

	private static Integer number(Element request, String name)
	{
		String value=value(request, name);
		return value==null ? null : Integer.valueOf(value);
	}

	/**
	 * Writes each name and value pair as a member of the response namespace; null values are left out.
	 */
	private static void put(StringBuilder out, Object... pairs)
	{
		for (int i=0; i<pairs.length; i+=2)
			if (pairs[i + 1]!=null)
				out.append("<a:" + pairs[i] + ">" + escape(pairs[i + 1].toString()) + "</a:" + pairs[i] + ">");
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
