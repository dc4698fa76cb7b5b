console.log("beta");
