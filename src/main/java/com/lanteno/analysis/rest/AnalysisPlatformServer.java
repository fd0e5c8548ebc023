package com.lanteno.analysis.rest;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Starts the service on Jersey's JDK HTTP server. Its settings are the system properties port
 * (default 8080) and dataCubes, the folder of data cube files (default datacubes).
 */
public class AnalysisPlatformServer {

    public static void main(String[] args) {
        HttpServer server = start(Integer.getInteger("port", 8080), Paths.get(System.getProperty("dataCubes", "datacubes")));
        System.out.println("Serving http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, Path dataCubes) {
        ResourceConfig config = new ResourceConfig()
                .register(new AnalysisPlatformRestServiceImpl(dataCubes))
                .register(JacksonFeature.class);
        return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), config);
    }
}
