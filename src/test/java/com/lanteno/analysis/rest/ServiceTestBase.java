package com.lanteno.analysis.rest;

import com.google.common.collect.ImmutableMap;
import com.lanteno.analysis.rest.dto.PipelineNodeDto;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.proxy.WebResourceFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the service as main does, on a free port with an empty data cube folder, and calls it
 * over HTTP through a JAX-RS client proxy of its interface; updateScriptSharing is a PUT without a
 * body, which the client sends only with its compliance check off.
 */
public abstract class ServiceTestBase {
    @Rule
    public TemporaryFolder dataCubes = new TemporaryFolder();
    protected HttpServer server;
    protected String address;
    protected AnalysisPlatformRestService service;

    @Before
    public void startService() {
        server = AnalysisPlatformServer.start(0, dataCubes.getRoot().toPath());
        address = "http://localhost:" + server.getAddress().getPort() + "/";
        service = WebResourceFactory.newResource(AnalysisPlatformRestService.class,
                ClientBuilder.newClient().register(JacksonFeature.class)
                        .property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true).target(address));
    }

    @After
    public void stopService() {
        server.stop(0);
    }

    protected static PipelineNodeDto node(long id, String plugin, String matrix, PipelineNodeDto... children) {
        return new PipelineNodeDto(id, null, plugin, matrix == null ? null : ImmutableMap.of("matrix", matrix),
                Arrays.asList(children), null, null, false, null);
    }
}
