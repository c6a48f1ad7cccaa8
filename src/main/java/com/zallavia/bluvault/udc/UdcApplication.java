/*
 * Boots the Spring application, scanning everything under com.zallavia, and builds by hand the
 * service implementations, handing each its DAOs through setters. It also shapes the output. One
 * Jackson builder, customized to write ObjectIds as text, yields both the JSON and the XML view. A
 * content-negotiating resolver at highest precedence then picks between them, or uses a view bean
 * named in the ModelAndView.
 */
package com.zallavia.bluvault.udc;

import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.zallavia.bluvault.udc.service.impl.AADManagementServiceImpl;
import com.zallavia.bluvault.udc.service.impl.ComponentSettingServiceImpl;
import com.zallavia.bluvault.udc.service.impl.EventHubManagementServiceImpl;
import com.zallavia.bluvault.udc.service.impl.JobConfigServiceImpl;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.dao.JobConfigDao;
import com.zallavia.pcbd.dao.MigrationStatusDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcsd.dao.SyncPolicyDao;

import java.util.Arrays;
import java.util.Collections;

import org.bson.types.ObjectId;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.BeanNameViewResolver;
import org.springframework.web.servlet.view.ContentNegotiatingViewResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;
import org.springframework.web.servlet.view.xml.MappingJackson2XmlView;

/**
 * Starts the service: the controllers and the services and DAOs under com.zallavia, the service
 * implementations that are not components, with their DAOs, and the "jsonview" and "xmlview" views.
 */
@SpringBootApplication(scanBasePackages = "com.zallavia")
public class UdcApplication {

	public static void main(String[] args) {
		SpringApplication.run(UdcApplication.class, args);
	}

	/**
	 * Spring resolves each parameter by type from the context, so every DAO listed must exist as a
	 * bean or startup fails.
	 */
	@Bean
	public AADManagementServiceImpl aadManagementService(AADDao aadDao, UserDao userDao,
			BackupPolicyDao backupPolicyDao, SyncPolicyDao syncPolicyDao,
			MigrationStatusDao migrationStatusDao, SettingsDao settingsDao) {
		AADManagementServiceImpl service = new AADManagementServiceImpl();
		service.setAadDao(aadDao);
		service.setUserDao(userDao);
		service.setBackupPolicyDao(backupPolicyDao);
		service.setSyncPolicyDao(syncPolicyDao);
		service.setMigrationStatusDao(migrationStatusDao);
		service.setSettingsDao(settingsDao);
		return service;
	}

	/**
	 * This service takes no DAOs here, so it is created with its defaults.
	 */
	@Bean
	public EventHubManagementServiceImpl eventHubManagementService() {
		return new EventHubManagementServiceImpl();
	}

	@Bean
	public JobConfigServiceImpl jobConfigService(JobConfigDao jobConfigDao) {
		JobConfigServiceImpl service = new JobConfigServiceImpl();
		service.setJobConfigDao(jobConfigDao);
		return service;
	}

	@Bean
	public ComponentSettingServiceImpl componentSettingService(ComponentDao componentDao) {
		ComponentSettingServiceImpl service = new ComponentSettingServiceImpl();
		service.setComponentDao(componentDao);
		return service;
	}

	/** Ids go out as their hex text. */
	@Bean
	public Jackson2ObjectMapperBuilderCustomizer objectIdAsText() {
		// ObjectId.toString gives its 24-character hex form, so ids are written as plain strings
		// instead of Jackson's default object shape.
		return builder -> builder.serializerByType(ObjectId.class, ToStringSerializer.instance);
	}

	@Bean
	public View jsonview(Jackson2ObjectMapperBuilder builder) {
		// The view uses the builder's mapper, so it inherits the ObjectId customizer above.
		MappingJackson2JsonView view = new MappingJackson2JsonView(builder.build());
		// A model with a single entry is rendered as that value alone. Example: a model {"result":
		// list} is written as the list, not as {"result": [...]}.
		view.setExtractValueFromSingleKeyModel(true);
		return view;
	}

	@Bean
	public View xmlview(Jackson2ObjectMapperBuilder builder) {
		// createXmlMapper(true) makes the same builder produce an XmlMapper, so XML output keeps
		// the ObjectId-as-text rule as well.
		XmlMapper mapper = builder.createXmlMapper(true).build();
		return new MappingJackson2XmlView(mapper);
	}

	/**
	 * Views by name ("jsonview", "xmlview"); a ModelAndView without a view name is rendered as
	 * JSON or XML, as the request accepts.
	 */
	@Bean
	public ContentNegotiatingViewResolver viewResolver(ContentNegotiationManager mvcContentNegotiationManager,
			View jsonview, View xmlview) {
		ContentNegotiatingViewResolver resolver = new ContentNegotiatingViewResolver();
		resolver.setContentNegotiationManager(mvcContentNegotiationManager);
		// BeanNameViewResolver turns a view name into the bean of that name, which is how
		// "jsonview" and "xmlview" are found.
		resolver.setViewResolvers(Collections.singletonList(new BeanNameViewResolver()));
		resolver.setDefaultViews(Arrays.asList(jsonview, xmlview));
		// Highest precedence makes this resolver answer before any other view resolver in the
		// context.
		resolver.setOrder(Ordered.HIGHEST_PRECEDENCE);
		return resolver;
	}
}
