// vCenter stand-in: serves the govmomi simulator's vCenter model on https://127.0.0.1:8989/sdk.
package main

import (
	"crypto/tls"
	"net/url"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/vpx"
)

func main() {
	// yavijava 6.0 refuses ServiceContent fields newer than its API.
	c := &vpx.ServiceContent
	c.VStorageObjectManager, c.HostSpecManager, c.CryptoManager = nil, nil, nil
	c.HealthUpdateManager, c.FailoverClusterConfigurator, c.FailoverClusterManager = nil, nil, nil
	m := simulator.VPX()
	if err := m.Create(); err != nil {
		panic(err)
	}
	m.Service.Listen = &url.URL{Host: "127.0.0.1:8989", User: url.UserPassword("admin", "secret")}
	m.Service.TLS = new(tls.Config)
	m.Service.NewServer()
	select {}
}
