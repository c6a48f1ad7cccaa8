/*
 * Stand-in launcher, not part of the service: starts on this machine the outside hosts that the
 * service talks to, then the service itself. MongoDB is stood in for by mongo-java-server (an
 * in-memory server) on localhost:27017, the address the settings name, holding one cloud,
 * "acme" (id 1). The SMTP server: see SmtpStandIn; the LDAP directory: see
 * DirectoryStandIn; Microsoft Graph and the AAD/Okta sign-in, behind the proxy the
 * settings name: see GraphStandIn.
 */
package com.zallavia.stubs;

import com.zallavia.bluvault.udc.UdcApplication;
import com.zallavia.paracloud.constant.PCHelperConstant;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

public class StandIns {

	public static void main(String[] args) throws Exception {
		MongoServer mongo = new MongoServer(new MemoryBackend());
		mongo.bind("localhost", 27017);
		DirectoryStandIn.start(PCHelperConstant.getLdapPort());
		GraphStandIn.start(3128);
		ConfigurableApplicationContext service = SpringApplication.run(UdcApplication.class, args);
		SmtpStandIn.start(service.getEnvironment().getRequiredProperty("spring.mail.port", Integer.class));
		// Unlike a database that already holds its data, this cloud collection stays empty until
		// the service has finished starting.
		service.getBean(MongoTemplate.class).insert(new Document("cloudId", 1).append("cloudName", "acme"), "cloud");
	}
}
