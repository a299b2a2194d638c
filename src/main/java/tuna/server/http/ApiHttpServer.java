/*
 * Runs one Jetty server whose context maps three paths to anonymous servlets that override only
 * doPost, so other HTTP methods get HttpServlet's default replies. Each POST builds a fresh
 * handler from the request and response and runs it, so no handler state is shared between
 * requests.
 */
package tuna.server.http;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import scouter.server.Logger;
import scouter.server.http.handler.ApiHandler;
import scouter.server.http.handler.DockerHandler;
import scouter.server.http.handler.SasApiHandler;

import tuna.server.ConfigureT2;

/**
 * The Jetty that serves the HTTP JSON API: a POSTed body goes to ApiHandler on /api, to
 * SasApiHandler on /sas and to DockerHandler on /docker.
 */
public class ApiHttpServer {

	/**
	 * Starts on api_http_port of every address of this host.
	 */
	public static Server start() throws Exception {
		return start(new InetSocketAddress(ConfigureT2.getInstance().api_http_port));
	}

	public static Server start(InetSocketAddress address) throws Exception {
		// No HTTP sessions are kept; each POST stands alone.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				new ApiHandler(req, resp).run();
			}
		}), "/api");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				new SasApiHandler(req, resp).run();
			}
		}), "/sas");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				new DockerHandler(req, resp).run();
			}
		}), "/docker");

		Server server = new Server(address);
		server.setHandler(context);
		// If the port cannot be bound, start throws and the exception reaches the caller before
		// the log line.
		server.start();
		Logger.println("SC-8002", "HTTP API listening on " + address);
		// The running server is returned so the caller can stop or join it.
		return server;
	}
}
