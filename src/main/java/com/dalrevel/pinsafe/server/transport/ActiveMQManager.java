package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.plugin.StatisticsBrokerPlugin;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;

/**
 *
 * A light weight simplified singleton manager for our ActiveMQ
 * broker. Allows one embedded broker to be run and
 * manages connections, placing messages on queues and handing
 * them to a TransportExecutor for each transport.
 *
 */
public class ActiveMQManager {
	/**
	 * Singleton; use getInstance().
	 */
	private ActiveMQManager() {}
	/**
	 * In-JVM connector to the embedded broker, with no network socket.
	 */
	private static final String VM_LOCALHOST     = "vm://localhost";
	
	// Whether the broker exposes JMX management
	private static final boolean USE_JMX                         = false; 
	
	/**
	 * setSendTimeout converts seconds to milliseconds with this.
	 */
	private static final int ONE_SECOND                        = 1000;
	private static final String PINSAFE_BROKER_NAME              = "PINsafeBroker";
	
	/**
	 * Per-transport queues are named "PINsafe.Transport.<transportID>". getStatsForQueue builds
	 * the same name.
	 */
	private static String QUEUE_PREFIX         = "PINsafe.Transport";	
	private static String PRIMARY_SUBJECT      = QUEUE_PREFIX +  ".Primary";
	private static String DLQ_SUBJECT          = QUEUE_PREFIX +  ".DLQ";
	public final String DESTINATION_NAME_PREFIX = "queue://" + QUEUE_PREFIX + ".";
	
	private static String USER = "pinsafe"; 
	private static String PASSWORD = "MQ_PASSWORD_PLACEHOLDER"; 

	/**
	 * Object message bodies are read only for classes in these packages.
	 */
	private final static List<String> MESSAGE_PACKAGES = Arrays.asList("java.lang", "java.util", "com.dalrevel.pinsafe.server");
	

	/**
	 * Held in milliseconds.
	 */
	private long sendTimeout  = 0;
	/**
	 * Copied into the connection's redelivery policy only in startUp, so it must be set before
	 * startUp.
	 */
	private long retryCount   = 3;
	
	private static TransportRouter transportRouter;

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ActiveMQManager.class);
	
	// ActiveMQ internal objects
	private static BrokerService broker=null;
	private static ActiveMQConnection connection=null;
	private static Destination primaryDestination = null;
	private static MessageProducer primaryProducer = null;
	private static Destination dlqDestination = null;
	private static MessageProducer dlqProducer = null;
	private static Session session = null;
	private static ActiveMQManager manager;
	
	// Registered transports and the queue producers created for them at startup
	private HashMap<String,MessageProducer> transportIDAndProducersMap = new HashMap<String,MessageProducer>();
	private HashMap<String,PINsafeTransport> transportIDAndPINsafeTranportMap = new HashMap<String,PINsafeTransport>();
	
	/**
	 * Created lazily on first call.
	 */
	public static ActiveMQManager getInstance() {
		if (manager == null) {
			manager=new ActiveMQManager();
		}
		return manager;
	}
	
	/**
	 * Must be called before startUp: queues and listeners are built only for transports registered
	 * at that point. A repeated ID replaces the earlier transport.
	 */
	public void addTransport(String transportID, PINsafeTransport transport) {
		transportIDAndPINsafeTranportMap.put(transportID, transport);
	}
	
	public void clearTransports() {
		// Installs new maps. The router keeps the map it was given in startUp.
		transportIDAndProducersMap=new HashMap<String,MessageProducer>();
		transportIDAndPINsafeTranportMap=new HashMap<String,PINsafeTransport>();
	}
	
	/**
	 * Gets the stats of all transport queues
	 */
	public ArrayList<HashMap<String,String>> getStatsForAllTransportQueues() {
		ArrayList<HashMap<String,String>> mapList = new ArrayList<HashMap<String,String>>();
		// The producer map is filled only by startUp, so this returns an empty list before then. A
		// queue whose request fails is left out.
		Iterator<String> i=transportIDAndProducersMap.keySet().iterator();
		while (i.hasNext()) {
			String transportID = i.next();
			try {
				mapList.add(getStatsForQueue(transportID));
			} catch (JMSException jmse) {
				jmse.printStackTrace();
			}
		}
		return mapList;
	}

	/**
	 * Gets the stats of a specific transport queue
	 * @param transportID
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String,String> getStatsForQueue(String transportID) throws JMSException {

		// A new temporary reply queue is created on each call.
		TemporaryQueue replyQueue = session.createTemporaryQueue();
		MessageConsumer consumer = session.createConsumer(replyQueue);

		final HashMap<String,String> stats = new HashMap<String,String>();
		final CountDownLatch replied = new CountDownLatch(1);

		// The listener fills stats on the session's delivery thread. The returned map is empty
		// unless the reply arrived within the 100 ms wait below.
		consumer.setMessageListener(new MessageListener () {
			@SuppressWarnings("unchecked")
      public void onMessage(Message message) {
				MapMessage reply = (MapMessage) message;
				try {
					Enumeration<String> names = reply.getMapNames();
					while (names.hasMoreElements()) {
						String key = names.nextElement().toString();
						stats.put(key, reply.getString(key));							
					}
				} catch (JMSException jmse) {
					jmse.printStackTrace();
				}
				replied.countDown();
			}
		});

		// Null destination: the queue is given per send.
		MessageProducer producer = session.createProducer(null);
		// The statistics plugin answers requests sent to this prefix plus the queue name. For
		// "SMTP" this is "ActiveMQ.Statistics.Destination.PINsafe.Transport.SMTP".
		String statsQueueName="ActiveMQ.Statistics.Destination." + QUEUE_PREFIX + "." + transportID;
		Queue queue = session.createQueue(statsQueueName);
		Message request = session.createMessage();
		request.setJMSReplyTo(replyQueue);
		producer.send(queue, request);

		// Wait here to allow the statistics reply to arrive
		try {
			replied.await(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {              
			Thread.currentThread().interrupt();
			e.printStackTrace();
			throw new JMSException("Interrupted while waiting for queue statistics");
		} finally {
			consumer.close();
			producer.close();
			replyQueue.delete();
		}
		System.out.println("ActiveMQManager:startup end");
		return replied.getCount() == 0 ? stats : new HashMap<String,String>();
	}
	
	/**
	 * Places a message on the primary send transport queue
	 * @param transportType - the string ID of the ultimate transport destination
	 * @param message - the message
	 */
	public boolean placeMessageOnQueue(String transportType, PINsafeMessage message) {
		ObjectMessage msg;
		try {
			msg = session.createObjectMessage(message);	
 
			// TRANSPORT_TYPE carries the ID that selects the per-transport queue; it should match
			// an ID given to addTransport.
			msg.setStringProperty("TRANSPORT_TYPE", transportType);
			msg.setStringProperty("USERNAME", message.getUsername());
			msg.setStringProperty("DESTINATION", message.getDestination());
			
			primaryProducer.send(msg);
			LOGGER.info("LOG_MESSAGE_ADDED_TO_QUEUE",message.getUsername(),message.getDestination());
		}	catch (JMSException jmsex) {
			System.out.println("placeMessageOnQueue exception:"+jmsex);
			LOGGER.error("LOG_ERROR_PLACING_MESSAGE_ON_PRIMARY_TRANSPORT_QUEUE",message,jmsex);
			return false;
		}
		// true means the primary queue accepted the message, not that it was delivered.
		return true;
	}

	/**
	 * How many times a failed delivery is retried
	 * @param number
	 */
	public void setSendRetryCount(Long number) {
		// A null argument throws on unboxing.
		retryCount = number;
	}
	
	/**
	 * How long, in seconds, to wait before timing out a send and failing
	 * @param number
	 */
	public void setSendTimeout(Long number) {
		// Seconds to milliseconds: 30 becomes 30000. A null argument throws on unboxing.
		sendTimeout = number*ONE_SECOND;
		if (connection != null) connection.setSendTimeout((int) sendTimeout);
	}
	
	/**
	 * Closes the connection and stops the broker
	 */
	public boolean shutDown() {
		System.out.println("ActiveMQManager:shutDown start");
		try {
			// The client connection is closed before the broker it connects to is stopped.
			if (connection != null) connection.close();
			if (broker!=null) broker.stop();
		} catch (Exception e) {
			LOGGER.error("LOG_ACTIVEMQ_ERROR_SHUTTING_DOWN",e);
			return false;
		}
		System.out.println("ActiveMQManager:shutDown end");
		return true;
	}

	/**
	 * Order matters. Plugins are set before start. The broker is running before the vm connection.
	 * The redelivery policy is set before the connection starts.
	 */
	public boolean startUp() {
		broker = new BrokerService();
		
		// Configure the broker directory
		broker.setDataDirectory(PathStore.getPath(PathStore.Paths.ActiveMQPath));
		broker.setUseJmx(USE_JMX);
		broker.setBrokerName(PINSAFE_BROKER_NAME);
		try {
		  
			
			SimpleAuthenticationPlugin authentication = new SimpleAuthenticationPlugin();
		  // The connection below uses the same credentials, so they must match this user.
		  AuthenticationUser user = new AuthenticationUser(USER, PASSWORD,"users");
		  ArrayList<AuthenticationUser> users = new ArrayList<AuthenticationUser>();
		  users.add(user);  
		  authentication.setUsers(users);
		  
			// Generate stats from our broker
			StatisticsBrokerPlugin statisticsPlugin = new StatisticsBrokerPlugin();
			
			// Create a list of plug ins
			BrokerPlugin[] plugins={statisticsPlugin, authentication};

			// Add plugs to broker
			broker.setPlugins(plugins);

			// Start broker
			broker.start();

			// Set connection to use the vm connector

			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(USER,PASSWORD,VM_LOCALHOST);
			connectionFactory.setTrustedPackages(MESSAGE_PACKAGES);
			connection = (ActiveMQConnection) connectionFactory.createConnection();
			
			// Configure retry count
			connection.getRedeliveryPolicy().setMaximumRedeliveries((int)(retryCount));
			connection.setSendTimeout((int) sendTimeout);
			// Start the connection
			connection.start();
			
			// Create a non-transacted, auto-acknowledge session
			session= connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			

			// Create reference to local destinations and producers, session acknowledgment is AUTO
			dlqDestination = session.createQueue(DLQ_SUBJECT);
			dlqProducer = session.createProducer(dlqDestination);

			primaryDestination = session.createQueue(PRIMARY_SUBJECT);
			primaryProducer = session.createProducer(primaryDestination);

			// Create a consumer for the primary destination and use it pull messages
			// from the primary destination and place them onto destination queues
			// based on the value of their transport_type field
			
			// We don't need to store this, it's referenced in the router created below
			MessageConsumer primaryConsumer = session.createConsumer(primaryDestination);
			
			// Create our router. At this point we have "started" but need to bind all the destinations
			// above into some kind of lookup so the router using the TransportType local value on
			// the Message object can place its properly on the relevant transport queue.

			transportRouter = new TransportRouter(primaryConsumer,dlqProducer,transportIDAndProducersMap);
			
			// Create queues and consumers representing the end points of each transport
			
			Iterator<String> i=transportIDAndPINsafeTranportMap.keySet().iterator();
			while (i.hasNext()) {
				String transportID = i.next();
				PINsafeTransport transport = transportIDAndPINsafeTranportMap.get(transportID);
				// Each transport gets its own session. A JMS session delivers to its listeners on
				// one thread, so separate sessions let transports consume independently.
				Session session2 = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Queue queue = session2.createQueue(QUEUE_PREFIX + "." + transportID);
				MessageProducer producer = session2.createProducer(queue);
				MessageConsumer consumer = session2.createConsumer(queue);
				MessageListener listener = new TransportExecutor(transport, dlqProducer); 
				consumer.setMessageListener(listener);
				transportIDAndProducersMap.put(transportID, producer);
			}
			return true;

		} catch (Exception e) {
			LOGGER.error("LOG_ACTIVEMQ_ERROR_STARTING_UP");
			e.printStackTrace();
		}
		return false;
	}
}
